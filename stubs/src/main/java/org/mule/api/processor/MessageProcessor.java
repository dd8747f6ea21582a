// Stand-in for the Mule 3 runtime API: a step of a flow.
package org.mule.api.processor;

public interface MessageProcessor {
}
