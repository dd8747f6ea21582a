package com.garletia.mule.runtime.gw.analytics.extractor;

import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributes;

/**
 * Finds the IP address of the client that made a request.
 */
public interface ClientIpExtractor {

    String extractClientIp(HttpRequestAttributes httpRequestAttributes);
}
