/*
 * Finds the client IP of an HTTP request. It uses the first X-Forwarded-For entry when that parses
 * as an IP address and otherwise falls back to the host part of the remote address, which is
 * parsed even when the header wins.
 */
package com.garletia.mule.runtime.gw.analytics.extractor;

import com.google.common.net.InetAddresses;
import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributes;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.util.MultiMap;

public class DefaultClientIpExtractor implements ClientIpExtractor {

    private static final Pattern REMOTE_ADDRESS_PATTERN = Pattern.compile("([^/]*/+)?\\[?([^]]*)]?:(.*)");
    private static final String IP_SEPARATOR = ",";
    private static final String X_FORWARDED_FOR_LOWER = "X-Forwarded-For".toLowerCase();


    @Override
    public String extractClientIp(HttpRequestAttributes httpRequestAttributes) {
        return extractXForwardedIp(httpRequestAttributes.getHeaders())
                .orElse(extractRemoteAddressIp(httpRequestAttributes.getRemoteAddress()));
    }


    private String extractRemoteAddressIp(String remoteAddress) {
        if (remoteAddress != null) {
            Matcher ipMatcher = REMOTE_ADDRESS_PATTERN.matcher(remoteAddress);
            return ipMatcher.find() ? ipMatcher.group(2) : null;
        } else {
            return null;
        }
    }

    private Optional<String> extractXForwardedIp(MultiMap<String, String> headers) {
        return Optional.ofNullable(headers.get(X_FORWARDED_FOR_LOWER))
                .flatMap(header -> {
                    String ip = header.contains(IP_SEPARATOR) ? StringUtils.substringBefore(header, IP_SEPARATOR) : header;
                    return InetAddresses.isInetAddress(ip) ? Optional.of(ip) : Optional.empty();
                });

    }
}
