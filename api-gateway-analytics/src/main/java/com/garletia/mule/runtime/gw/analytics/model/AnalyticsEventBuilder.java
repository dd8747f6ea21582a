/*
 * Declares a fluent builder that gathers one request's API, request, response, client, timestamp
 * and policy violation data and turns it into an AnalyticsHttpEvent with build(). isEdgeRequest
 * and getApiDescription read back state left by earlier with-calls.
 */
package com.garletia.mule.runtime.gw.analytics.model;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.OptionalLong;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.EnrichedServerNotification;

/**
 * Builds Analytics events for a given request. Capable to identify request edges and to store timestamps.
 */
public interface AnalyticsEventBuilder {

    AnalyticsHttpEvent build();

    AnalyticsEventBuilder withApi(Api api);

    AnalyticsEventBuilder withId(String id);

    /**
     * Timestamps are epoch milliseconds, which the implementation prints as ISO date-time text.
     */
    AnalyticsEventBuilder withReceivedTimestamp(long timestamp);

    AnalyticsEventBuilder withRepliedTimestamp(long timestamp);

    AnalyticsEventBuilder withPolicyViolation(PolicyViolation violation);

    /**
     * When the attributes carry no HTTP response, the implementation takes the status code from
     * the notification instead.
     */
    AnalyticsEventBuilder withResponse(OptionalLong payloadLength,
                                       TypedValue<Object> attributes,
                                       EnrichedServerNotification notification);

    AnalyticsEventBuilder withClient(Client client);

    AnalyticsHttpEventBuilder withMuleAppName(String muleAppName);

    AnalyticsHttpEventBuilder withFlowName(String flowName);
    
    AnalyticsEventBuilder withRequest(OptionalLong payloadLength,
                                      TypedValue<Object> requestAttributes);

    /**
     * False unless withRequest has received HTTP request attributes.
     */
    boolean isEdgeRequest();

    /**
     * In AnalyticsHttpEventBuilder this returns what withApi recorded, or null before withApi is
     * called.
     */
    String getApiDescription();
}
