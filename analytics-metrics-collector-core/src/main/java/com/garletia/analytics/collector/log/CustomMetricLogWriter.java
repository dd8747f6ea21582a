package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

/**
 * Rolling log writer for custom metrics. Its settings come from the custom metric log entries of
 * Configuration.
 */
@Singleton
public class CustomMetricLogWriter extends AbstractLogWriter {

  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.CustomMetricLogger";

  @Override
  public void init(Configuration config) {
    super.init(LOGGER_NAME, config.getCustomMetricLogFileName(), config.getCustomMetricLogFilePattern(),
        config.getCustomMetricLogFileSize(), config.getCustomMetricLogMaxFiles());
  }
}
