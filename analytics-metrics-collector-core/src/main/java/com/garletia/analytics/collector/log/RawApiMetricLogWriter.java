package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

/**
 * Rolling log writer for the raw API metric batches. Its settings come from the raw API metric
 * log entries of Configuration.
 */
@Singleton
public class RawApiMetricLogWriter extends AbstractLogWriter {

  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.RawApiMetricLogger";

  @Override
  public void init(Configuration config) {
    super.init(LOGGER_NAME, config.getRawApiMetricLogFileName(), config.getRawApiMetricLogFilePattern(),
        config.getRawApiMetricLogFileSize(), config.getRawApiMetricLogMaxFiles());
  }
}
