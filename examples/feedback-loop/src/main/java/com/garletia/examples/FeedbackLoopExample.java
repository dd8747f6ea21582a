package com.garletia.examples;

import com.garletia.extension.gateway.feedbackloop.function.FeedbackLoopOperations;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Does the host's part for the feedback-loop extension: creates its operations as the extension loader
 * would, with the gateway's events collector injected, and runs the operation for two events.
 */
public class FeedbackLoopExample {

  public static void main(String[] args) throws Exception {
    EventsCollectorService service = new EventsCollectorService();
    FeedbackLoopOperations operations = new FeedbackLoopOperations();
    Field field = FeedbackLoopOperations.class.getDeclaredField("eventsCollectorService");
    field.setAccessible(true);
    field.set(operations, service);

    String violated = UUID.randomUUID().toString();
    String clean = UUID.randomUUID().toString();
    // a policy of the gateway rejects the first request
    service.addPolicyViolation(violated, new PolicyViolation(7, "DDOS"));

    // the host's event ids carry a suffix after the 36 characters of the record id
    System.out.println(violated + " -> " + operations.resolveViolationHeader(() -> violated + "_1"));
    System.out.println(clean + " -> " + operations.resolveViolationHeader(() -> clean + "_1"));
  }
}
