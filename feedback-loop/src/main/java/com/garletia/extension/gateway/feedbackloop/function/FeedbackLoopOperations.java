/*
 * Turns the current event's correlation data into an outgoing header map: the event id is trimmed
 * to a record key, the injected events collector is asked for a policy violation under that key,
 * and a recorded category becomes a single header.
 */
package com.garletia.extension.gateway.feedbackloop.function;

import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;

import java.util.Map;

import javax.inject.Inject;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;

public class FeedbackLoopOperations {

    @Inject
    private EventsCollectorService eventsCollectorService;

    @Summary("Creates the header related to an analytics policy violations if the current event has one")
    @MediaType(MediaType.ANY)
    public Map<String, String> resolveViolationHeader(CorrelationInfo correlationInfo) {
        MultiMap<String, String> map = new MultiMap<>();
        String eventId = correlationInfo.getEventId();
        // Violations are looked up by the first 36 characters of the event id.
        String recordEventId = eventId.substring(0, 36);
        // When no violation is recorded, the empty map is returned.
        eventsCollectorService.getPolicyViolation(recordEventId).ifPresent(policyViolation -> {
            // A violation without a category adds no header.
            if (policyViolation.getCategory() != null) {
                map.put("X-MULE-DDOS-VIOLATION", policyViolation.getCategory());
            }
        });
        return map;
    }

}
