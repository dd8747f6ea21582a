package com.garletia.analytics.collector.agent;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Singleton;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.artifact.Registry;

/**
 * Finds the ids of the API-gateway APIs an application declares: the objects in its registry
 * that have a public getApiId() give them. The ids come sorted, and none gives an empty
 * collection.
 */
@Singleton
public class ApiMetadataExtractor {

    private static final Logger LOGGER = LogManager.getLogger(ApiMetadataExtractor.class);

    public Collection<String> getApiIds(Registry registry) {
        Set<String> apiIds = new TreeSet<>();
        try {
            for (Object object : registry.lookupAllByType(Object.class)) {
                Method getApiId = MethodUtils.getAccessibleMethod(object.getClass(), "getApiId");
                Object apiId = getApiId == null ? null : getApiId.invoke(object);
                if (apiId != null) {
                    apiIds.add(apiId.toString());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to look up the API ids of the application", e);
        }
        return apiIds;
    }
}
