/*
 * Declares a Mule extension named feedback-loop whose operations come from FeedbackLoopOperations.
 */
package com.garletia.extension.gateway.feedbackloop.function;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;

@Extension(name = "feedback-loop")
@Operations(FeedbackLoopOperations.class)
public class FeedbackLoopConnector {

}
