package com.garletia.mule.runtime.gw.analytics.notification;

import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.api.notification.PolicyViolationNotification;

import java.util.function.Supplier;

import org.mule.runtime.api.notification.NotificationListener;

/**
 * Supplies the listener the gateway registers with each API: it records each policy violation
 * in the events collector, where the analytics event of the request picks it up.
 */
public class AnalyticsNotificationListenerSupplier implements Supplier<NotificationListener<?>> {

    private final EventsCollectorService eventsCollectorService;

    public AnalyticsNotificationListenerSupplier(EventsCollectorService eventsCollectorService) {
        this.eventsCollectorService = eventsCollectorService;
    }

    @Override
    public NotificationListener<?> get() {
        return new PolicyViolationListener();
    }

    private class PolicyViolationListener implements NotificationListener<PolicyViolationNotification> {

        @Override
        public void onNotification(PolicyViolationNotification notification) {
            eventsCollectorService.addPolicyViolation(notification.getEventId(), notification.getPolicyViolation());
        }
    }
}
