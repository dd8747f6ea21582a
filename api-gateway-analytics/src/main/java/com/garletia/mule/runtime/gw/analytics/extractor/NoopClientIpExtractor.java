package com.garletia.mule.runtime.gw.analytics.extractor;

import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributes;

/**
 * Used when client IPs are not to be included in analytics: it finds none.
 */
public class NoopClientIpExtractor implements ClientIpExtractor {

    @Override
    public String extractClientIp(HttpRequestAttributes httpRequestAttributes) {
        return null;
    }
}
