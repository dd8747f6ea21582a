package com.garletia.analytics.collector.log;

/**
 * Output of metric lines and JSON batches.
 */
public interface LogWriter {

  void write(String line);
}
