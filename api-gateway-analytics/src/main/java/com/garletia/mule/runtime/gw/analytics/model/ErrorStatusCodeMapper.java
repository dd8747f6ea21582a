/*
 * Turns the error carried by a server notification into an HTTP status code. It looks the error up
 * in the configured mappings, keyed by error namespace and identifier, and falls back to the
 * configured default status.
 */
package com.garletia.mule.runtime.gw.analytics.model;

import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.config.AnalyticsErrorMapping;

import java.util.Map;
import java.util.stream.Collectors;

import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorStatusCodeMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorStatusCodeMapper.class);

    private final int defaultErrorCode;
    private final Map<ErrorTypeKey, Integer> statusCodes;

    public ErrorStatusCodeMapper(AnalyticsConfiguration configuration) {
        this.defaultErrorCode = configuration.getErrorMappingDefaultStatus();
        // Collectors.toMap throws IllegalStateException if two mappings produce equal keys, so
        // duplicate entries make construction fail.
        this.statusCodes = configuration.getErrorMapping()
                .stream()
                .collect(Collectors.toMap(e -> new ErrorTypeKey(e.getNamespace(), e.getIdentifier()),
                                          AnalyticsErrorMapping::getStatusCode));
    }

    public int code(EnrichedServerNotification notification) {
        // Events without an error and errors with no mapping both get the default code; only the
        // unmapped case is logged, at debug level.
        return notification.getEvent().getError().map(e -> {
            ErrorTypeKey type = ErrorTypeKey.from(e.getErrorType());
            Integer mapping = statusCodes.get(type);
            if (mapping != null) {
                return mapping;
            } else {
                LOGGER.debug("No error code mapping for error {}", type);
                return defaultErrorCode;
            }
        }).orElse(defaultErrorCode);
    }

}
