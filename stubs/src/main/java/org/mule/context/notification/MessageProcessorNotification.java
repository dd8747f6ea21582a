// Stand-in for the Mule 3 runtime API: a step of a flow is about to run (1601) or has run (1602).
package org.mule.context.notification;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;

public class MessageProcessorNotification extends ServerNotification {

  public static final int MESSAGE_PROCESSOR_PRE_INVOKE = 1601;
  public static final int MESSAGE_PROCESSOR_POST_INVOKE = 1602;

  static {
    registerAction("message processor pre invoke", MESSAGE_PROCESSOR_PRE_INVOKE);
    registerAction("message processor post invoke", MESSAGE_PROCESSOR_POST_INVOKE);
  }

  private final MessageProcessor processor;
  private final String processorPath;
  private final Exception exceptionThrown;

  public MessageProcessorNotification(MuleEvent event, MessageProcessor processor, String processorPath, int action,
                                      Exception exceptionThrown) {
    super(event, action, event.getFlowConstruct().getName());
    this.processor = processor;
    this.processorPath = processorPath;
    this.exceptionThrown = exceptionThrown;
  }

  @Override
  public MuleEvent getSource() {
    return (MuleEvent) super.getSource();
  }

  public MessageProcessor getProcessor() {
    return processor;
  }

  public String getProcessorPath() {
    return processorPath;
  }

  /** Null when the processor succeeded. */
  public Exception getExceptionThrown() {
    return exceptionThrown;
  }
}
