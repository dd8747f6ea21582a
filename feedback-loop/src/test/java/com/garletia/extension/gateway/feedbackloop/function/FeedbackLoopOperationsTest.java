/*
 * Checks the operation's header lookup, with an events collector injected into its private field
 * by reflection the way the extension host supplies it, against one recorded violation.
 */
package com.garletia.extension.gateway.feedbackloop.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FeedbackLoopOperationsTest {

  /**
   * A 36-character id; the lookup below appends _42 to it, and the assertion expects the violation
   * to be found anyway.
   */
  private static final String EVENT = "0f8fad5b-d9cb-469f-a165-70867728950e";

  @Test
  void violationCategoryBecomesTheHeaderAndOtherEventsGetNone() throws Exception {
    EventsCollectorService service = new EventsCollectorService();
    FeedbackLoopOperations operations = new FeedbackLoopOperations();
    Field field = FeedbackLoopOperations.class.getDeclaredField("eventsCollectorService");
    field.setAccessible(true);
    field.set(operations, service);
    service.addPolicyViolation(EVENT, new PolicyViolation(3, "DDOS"));

    assertEquals(Map.of("X-MULE-DDOS-VIOLATION", "DDOS"), operations.resolveViolationHeader(() -> EVENT + "_42"));
    // An id with no recorded violation must give an empty map, not null, or isEmpty would throw.
    assertTrue(operations.resolveViolationHeader(() -> "7c9e6679-7425-40de-944b-e07fc1f90ae7_1").isEmpty());
  }
}
