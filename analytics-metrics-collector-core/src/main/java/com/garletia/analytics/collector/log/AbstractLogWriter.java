/*
 * Writes each line as-is to a size-rolled file through an async Log4j logger that lives in its own
 * private LoggerContext, separate from the application's logging. Calls to write before init, or
 * after close, drop the line silently. init builds the context only once; a second call with other
 * arguments is ignored until close clears the context. All reads and writes of the logger and
 * context share a single lock, so a write never sees a context that is only half built.
 */
package com.garletia.analytics.collector.log;

import javax.annotation.Nullable;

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
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public abstract class AbstractLogWriter implements LogWriter {

  /**
   * Message plus line separator only, so the file holds exactly the lines given to write, with no
   * timestamp or level.
   */
  public static final String LINE_PATTERN = "%m%n";

  @GuardedBy("loggerLock")
  @Nullable
  private Logger logger;

  @GuardedBy("loggerLock")
  @Nullable
  private LoggerContext context;

  private final Object loggerLock = new Object();

  @Override
  public void write(String line) {
    synchronized (loggerLock) {
      if (logger != null) {
        logger.info(line);
      }
    }
  }

  /**
   * fileSize is a Log4j size string for the rollover trigger. maxFiles is passed as a string to
   * the rollover strategy as its file cap. Both are parsed by Log4j.
   */
  public void init(String loggerName, String fileName, String filePattern, String fileSize,
                   String maxFiles) {
    String appenderName = loggerName + "__Appender";

    synchronized (loggerLock) {
      if (context != null) {
        return;
      }

      // A separate context keeps this appender and logger out of the global configuration, so
      // their settings can't leak into other loggers.
      context = new LoggerContext(loggerName);
      context.start();
      Configuration ctxConfig = context.getConfiguration();

      PatternLayout layout = PatternLayout.newBuilder().withPattern(LINE_PATTERN).build();

      TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(fileSize);
      CompositeTriggeringPolicy triggeringPolicy =
          CompositeTriggeringPolicy.createPolicy(policy);

      RolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(maxFiles,
          null, null, null, null, false, ctxConfig);

      RollingFileAppender appender = RollingFileAppender.newBuilder()
          .withFileName(fileName)
          .withStrategy(strategy)
          .withName(appenderName)
          .withFilePattern(filePattern)
          .withLayout(layout)
          .withPolicy(triggeringPolicy)
          .build();
      appender.start();

      ctxConfig.addAppender(appender);

      AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
      AppenderRef[] refs = {ref};

      // Additivity "false" keeps lines from also reaching parent loggers, and includeLocation
      // "false" skips capturing call sites for each line.
      LoggerConfig loggerConfig = AsyncLoggerConfig.createLogger("false", Level.INFO.name(), loggerName,
          "false", refs, null, ctxConfig, null);
      loggerConfig.addAppender(appender, Level.INFO, null);
      ctxConfig.addLogger(loggerName, loggerConfig);
      // The context started before this async logger existed, so its ring buffer starts here.
      ((AsyncLoggerConfigDisruptor) ((AbstractConfiguration) ctxConfig).getAsyncLoggerConfigDelegate()).start();
      // Existing loggers in the context only pick up the newly added logger config after this
      // refresh.
      context.updateLoggers();

      // The logger is stored last, so write stays a no-op until every earlier step has succeeded.
      logger = context.getLogger(loggerName);
    }
  }

  public abstract void init(com.garletia.analytics.collector.config.Configuration configuration);

  /**
   * Closing the context stops the appender and flushes pending async events. Both fields are
   * cleared, so later writes are dropped and a later init builds a fresh context.
   */
  public void close() {
    synchronized (loggerLock) {
      if (context != null) {
        context.close();
        context = null;
      }
      logger = null;
    }
  }

  /**
   * These accessors take the same lock as write, so they see whatever init or close last stored.
   */
  @Nullable
  Logger getLogger() {
    synchronized (loggerLock) {
      return logger;
    }
  }

  void setLogger(Logger logger) {
    synchronized (loggerLock) {
      this.logger = logger;
    }
  }

  @Nullable
  LoggerContext getContext() {
    synchronized (loggerLock) {
      return this.context;
    }
  }
}
