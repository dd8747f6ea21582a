package com.garletia.mule.runtime.gw.analytics.extractor;

import com.garletia.mule.runtime.gw.api.client.Client;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.security.Authentication;

/**
 * Reads what analytics need from a notification: the id of its event, its flow, and the client
 * the request was authenticated as (the clientId and clientName of the event's authentication).
 */
public class EnrichedServerNotificationExtractor {

    public String eventId(EnrichedServerNotification notification) {
        return notification.getEvent().getContext().getId();
    }

    public String flow(EnrichedServerNotification notification) {
        return notification.getResourceIdentifier();
    }

    public Optional<Client> client(EnrichedServerNotification notification) {
        return notification.getEvent().getAuthentication()
                .map(Authentication::getProperties)
                .filter(properties -> properties.get("clientId") instanceof String)
                .map(properties -> new Client((String) properties.get("clientId"), name(properties)));
    }

    private static String name(Map<String, Object> properties) {
        Object name = properties.get("clientName");
        return name instanceof String ? (String) name : null;
    }
}
