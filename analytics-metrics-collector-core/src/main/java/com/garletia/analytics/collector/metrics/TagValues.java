/*
 * Lists the two outcome values, FAILED and OK.
 */
package com.garletia.analytics.collector.metrics;

public enum TagValues {
	FAILED,
	OK;
}
