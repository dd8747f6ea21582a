// Stand-in for the Mule 3 runtime API: the runtime's messages.
package org.mule.config.i18n;

public class CoreMessages {

  public static Message createStaticMessage(String text) {
    return new Message(text);
  }
}
