package com.garletia.mule.runtime.gw.analytics.feedbackloop;

import com.garletia.mule.runtime.gw.analytics.model.HttpResponseAttributesFactory;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.OptionalLong;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * Tells the client of a blocked request the category of the violation, in the
 * X-MULE-DDOS-VIOLATION header of the HTTP response. Nothing is added without a category or to
 * attributes that are not of an HTTP response.
 */
public class FeedbackLoopDDOSHeaderInjector {

    public static final String DDOS_VIOLATION_HEADER = "X-MULE-DDOS-VIOLATION";

    private final HttpResponseAttributesFactory httpResponseAttributesFactory = new HttpResponseAttributesFactory();

    public void injectHeader(Object responseAttributes, PolicyViolation policyViolation) {
        if (policyViolation.getCategory() != null) {
            httpResponseAttributesFactory.from(new TypedValue<>(responseAttributes, OptionalLong.empty()))
                    .ifPresent(attributes -> attributes.getHeaders().put(DDOS_VIOLATION_HEADER, policyViolation.getCategory()));
        }
    }
}
