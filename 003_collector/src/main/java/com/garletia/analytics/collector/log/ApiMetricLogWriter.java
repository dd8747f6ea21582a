package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

/**
 * Rolling log writer for API metric lines. Its settings come from the api metric entries of
 * Configuration.
 */
@Singleton
public class ApiMetricLogWriter extends AbstractLogWriter {

  /**
   * Also names the LoggerContext and the appender prefix.
   */
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.ApiMetricLogger";

  @Override
  public void init(Configuration config) {
    super.init(LOGGER_NAME, config.getApiMetricLogFileName(), config.getApiMetricLogFilePattern(),
        config.getApiMetricLogFileSize(), config.getApiMetricLogMaxFiles());
  }
}
