// Stand-in for the Mule 3 runtime API: a message for the user.
package org.mule.config.i18n;

public class Message {

  private final String text;

  public Message(String text) {
    this.text = text;
  }

  public String getMessage() {
    return text;
  }
}
