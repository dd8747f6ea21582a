/*
 * Writes lines to a file that rolls over by size, through a Log4j2 LoggerContext built in code
 * rather than taken from the global setup. init must run before write has any effect: until then,
 * and after close, write drops each line silently because logger is null. init builds a layout
 * that prints only the message and a newline, a size trigger, a rollover strategy capped by the
 * configured file count, and a rolling appender. It then attaches the appender to an async logger
 * config and fetches the logger.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.async.AsyncLoggerConfig;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

@SuppressWarnings({ "deprecation", "unchecked" })
@Singleton
public class MetricLogWriter implements LogWriter {

  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.MetricLogger";
  public static final String LINE_PATTERN = "%m%n";

  // write checks logger for null, so these fields being null is how the writer marks itself as not
  // ready.
  Logger logger = null;
  LoggerContext context = null;

  @Override
  public void write(String line) {
    if (logger != null) {
      logger.info(line);
    }
  }

  public void init(Configuration config) {
    String loggerName = LOGGER_NAME;
    String appenderName = LOGGER_NAME + "__Appender";
    String fileName = config.getMetricLogFileName();

    // Log directly to a programmatically initialized Log4j2 context
    context = new LoggerContext(LOGGER_NAME);
    context.start();

    org.apache.logging.log4j.core.config.Configuration ctxConfig = context.getConfiguration();

    PatternLayout layout = PatternLayout.newBuilder().withPattern(LINE_PATTERN).build();
    // Log4j2 parses the size string, which accepts forms such as "10 MB".
    TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(config.getMetricLogFileSize());
    CompositeTriggeringPolicy triggeringPolicy = CompositeTriggeringPolicy.createPolicy(policy);
    // Only the maximum file count is supplied here; the other options are passed as null or false.
    RolloverStrategy strategy =
        DefaultRolloverStrategy.createStrategy(config.getMetricLogMaxFiles(), null, null, null, null, false, ctxConfig);
    RollingFileAppender appender =
        RollingFileAppender.newBuilder().withFileName(fileName).withStrategy(strategy).withName(appenderName)
            .withFilePattern(config.getMetricLogFilePattern()).withLayout(layout).withPolicy(triggeringPolicy).build();
    // The appender is started before it is registered, so it can accept events as soon as the
    // logger is wired to it.
    appender.start();

    ctxConfig.addAppender(appender);
    AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
    AppenderRef[] refs = new AppenderRef[] { ref };
    LoggerConfig loggerConfig =
        AsyncLoggerConfig.createLogger("false", Level.INFO.name(), loggerName, "false", refs, null, ctxConfig, null);
    // Additivity=false so the events are not routed to the root logger.
    loggerConfig.addAppender(appender, Level.INFO, null);
    ctxConfig.addLogger(loggerName, loggerConfig);

    // updateLoggers must follow addLogger so that loggers from this context use the new config,
    // which is why getLogger is called only after it.
    context.updateLoggers();
    logger = context.getLogger(loggerName);
  }

  // Closing the context stops it along with its appender. Nulling both fields makes later writes
  // no-ops and makes a second close do nothing.
  public void close() {
    if (context != null) {
      context.close();
      context = null;
    }
    logger = null;
  }

}
