package com.garletia.mule.runtime.gw.analytics.feedbackloop;

import java.util.List;

/**
 * A request is at the edge when this gateway is the first to receive it: no proxy or gateway
 * before it added a Via header.
 */
public class EdgeRequestDetector {

    public boolean isEdgeRequest(List<String> viaHeaderValues) {
        return viaHeaderValues == null || viaHeaderValues.isEmpty();
    }
}
