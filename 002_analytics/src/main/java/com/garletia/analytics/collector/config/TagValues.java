package com.garletia.analytics.collector.config;

/**
 * Only two outcome values exist. Ordinal order puts FAILED before OK.
 */
public enum TagValues {
	FAILED,
	OK;
}
