// Stand-in for the Mule 3 runtime API: the HTTP request processor, with the base path of its requests.
package org.mule.module.http.internal.request;

import org.mule.api.processor.MessageProcessor;
import org.mule.util.AttributeEvaluator;

public class DefaultHttpRequester implements MessageProcessor {

  private final AttributeEvaluator basePath;

  public DefaultHttpRequester(String basePath) {
    this.basePath = new AttributeEvaluator(basePath);
  }
}
