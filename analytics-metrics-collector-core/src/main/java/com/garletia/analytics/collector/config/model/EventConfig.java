package com.garletia.analytics.collector.config.model;

/**
 * An entry of the runtime config's event configs; none of its settings is read.
 */
public class EventConfig {
}
