/*
 * Sends metric lines to a size-rolled file through a private Log4j context that init builds from
 * Configuration. write does nothing until init sets the logger and does nothing again after close
 * clears it. Every field access goes through loggerLock, so init, write and close can be called
 * from different threads.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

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
import org.apache.logging.log4j.core.async.AsyncLoggerConfigDisruptor;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Initializes the logger used to write metrics to the metric log.
 */
@Singleton
public class MetricLogWriter implements LogWriter {

  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.MetricLogger";

  /**
   * The message followed by the platform-specific line separator.
   */
  public static final String LINE_PATTERN = "%m%n";

  @GuardedBy("loggerLock")
  private Logger logger = null;

  @GuardedBy("loggerLock")
  private LoggerContext context = null;

  private final Object loggerLock = new Object();

  @Override
  public void write(String line) {
    // Holding the lock during the call makes close wait until a line that is being logged has been
    // handed off.
    synchronized (loggerLock) {
      if (logger != null) {
        logger.info(line);
      }
    }
  }

  public void init(Configuration config) {
    // The appender is registered under this name, and the AppenderRef below must use the same name
    // to find it.
    final String appenderName = LOGGER_NAME + "__Appender";
    final String fileName = config.getMetricLogFileName();
    synchronized (loggerLock) {
      // A second init is ignored while a context exists. After close resets the context to null,
      // init builds a fresh one.
      if (context != null) {
        return;
      }
      // A separate context named after the logger keeps this configuration apart from the
      // application's own logging setup.
      context = new LoggerContext(LOGGER_NAME);
      context.start();
      org.apache.logging.log4j.core.config.Configuration ctxConfig = context.getConfiguration();
      PatternLayout layout = PatternLayout.newBuilder().withPattern(LINE_PATTERN).build();
      // The file rolls once it reaches the configured size.
      TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(config.getMetricLogFileSize());
      CompositeTriggeringPolicy triggeringPolicy = CompositeTriggeringPolicy.createPolicy(policy);
      // Keeps at most the configured number of rolled files and leaves the other options null, so
      // the library defaults apply.
      RolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(
          config.getMetricLogMaxFiles(), null, null, null, null, false, ctxConfig);
      RollingFileAppender appender = RollingFileAppender.newBuilder()
          .withFileName(fileName)
          .withStrategy(strategy)
          .withName(appenderName)
          .withFilePattern(config.getMetricLogFilePattern())
          .withLayout(layout)
          .withPolicy(triggeringPolicy).build();
      appender.start();
      ctxConfig.addAppender(appender);

      AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
      AppenderRef[] refs = new AppenderRef[]{ref};
      // Additivity is off, so lines don't reach parent loggers' appenders, and location capture is
      // off.
      LoggerConfig loggerConfig = AsyncLoggerConfig.createLogger("false", Level.INFO.name(),
          LOGGER_NAME, "false", refs, null, ctxConfig, null);
      loggerConfig.addAppender(appender, Level.INFO, null);
      ctxConfig.addLogger(LOGGER_NAME, loggerConfig);
      // The context started before this async logger existed, so its ring buffer starts here.
      ((AsyncLoggerConfigDisruptor) ((AbstractConfiguration) ctxConfig).getAsyncLoggerConfigDelegate()).start();
      // Reapplies the changed configuration so the logger fetched next writes through the new
      // appender.
      context.updateLoggers();
      logger = context.getLogger(LOGGER_NAME);
    }
  }

  public void close() {
    synchronized (loggerLock) {
      if (context != null) {
        context.close();
        context = null;
      }
      // The logger is cleared even when no context existed, so a logger installed through
      // setLogger also stops receiving writes.
      logger = null;
    }
  }

  Logger getLogger() {
    synchronized (loggerLock) {
      return logger;
    }
  }

  /**
   * Lets package code install a logger directly; write then uses it even if init never ran.
   */
  void setLogger(Logger logger) {
    synchronized (loggerLock) {
      this.logger = logger;
    }
  }

  LoggerContext getContext() {
    synchronized (loggerLock) {
      return context;
    }
  }
}
