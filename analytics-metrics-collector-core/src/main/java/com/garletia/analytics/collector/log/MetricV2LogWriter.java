package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

/**
 * Rolling log writer for the JSON (v2) metric batches. Its settings come from the metric v2 log
 * entries of Configuration.
 */
@Singleton
public class MetricV2LogWriter extends AbstractLogWriter {

  /**
   * Also names the LoggerContext and the appender prefix.
   */
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.MetricV2Logger";

  @Override
  public void init(Configuration config) {
    super.init(LOGGER_NAME, config.getMetricV2LogFileName(), config.getMetricV2LogFilePattern(),
        config.getMetricV2LogFileSize(), config.getMetricV2LogMaxFiles());
  }
}
