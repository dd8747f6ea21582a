// Stand-in for the Mule 3 runtime API: a flow that starts at a message source.
package org.mule.api.construct;

import org.mule.api.source.MessageSource;

public interface Pipeline extends FlowConstruct {

  MessageSource getMessageSource();
}
