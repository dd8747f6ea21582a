// Stand-in for the Mule 3 runtime API: where a flow's messages come from.
package org.mule.api.source;

public interface MessageSource {
}
