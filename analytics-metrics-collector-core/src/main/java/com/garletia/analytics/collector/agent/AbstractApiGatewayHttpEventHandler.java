/*
 * Turns API gateway HTTP events into metric facts. handle adapts each message to an
 * HttpEventDelegate through the subclass's wrap and submits it to a pipeline built on first use.
 * The pipeline's AnalyticsHttpEventTransformer filters the event by the configured API metrics
 * level, then copies HTTP, API, policy, size and timing data into a single Fact. Every handle call
 * shares the pipeline field, and a configuration reset stops the pipeline and rebuilds it.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.HttpUtils;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public abstract class AbstractApiGatewayHttpEventHandler<T> extends AbstractMessageHandler implements InternalMessageHandler<T> {

  private static final Logger LOGGER = LogManager.getLogger(AbstractApiGatewayHttpEventHandler.class);
  /**
   * Joda formatters are immutable and thread-safe, so one static instance serves every event;
   * dateTime() expects a full date, a time with milliseconds, and an offset.
   */
  private static final DateTimeFormatter ISO_8601_TIME_PARSER = ISODateTimeFormat.dateTime();

  @Inject
  private PipelineRegistry pipelineRegistry;

  @Nullable
  private EventPipeline<HttpEventDelegate> pipeline = null;

  @Override
  public boolean handle(T message) {
    // At level NONE collection is off, so the message is not even wrapped.
    if (!isEnabled() || message == null || configuration.getApiMetricsLevel() == Configuration.ApiMetricsLevel.NONE) {
      return false;
    }

    try {
      // getPipeline runs on every message, so a pending reset takes effect on the next event; any
      // exception from wrapping or submitting is logged and reported as false.
      getPipeline().submit(new Event<>(wrap(message)));
      return true;
    } catch (Exception e) {
      LOGGER.error("Failed to process HTTP event for API metrics", e);
      return false;
    }
  }

  private EventPipeline<HttpEventDelegate> getPipeline() {
    // The pipeline is built on first use, after injection has set the registry, and again when
    // the configuration asks for it (a new geo database, a new runtime config).
    if (configuration.shouldResetApiMetricsPipeline() && pipeline != null) {
      pipeline.stop();
      // Clearing the reference after stopping makes the check below build a replacement with a
      // fresh transformer.
      pipeline = null;
    }
    if (pipeline == null) {
      pipeline = pipelineRegistry.createApiMetricsPipeline(new AnalyticsHttpEventTransformer());
    }
    return pipeline;
  }

  protected abstract HttpEventDelegate wrap(T message);

  private class AnalyticsHttpEventTransformer implements EventMapper<HttpEventDelegate, Fact> {
    @Override
    public Collection<Event<Fact>> process(Event<HttpEventDelegate> event) {
      HttpEventDelegate httpEvent = event.getValue();
      Fact fact = new Fact();

      // Returning an empty list drops the event; otherwise exactly one fact is emitted.
      HttpEventDelegate.RequestDisposition requestDisposition = httpEvent.getRequestDisposition();
      if (requestDisposition != null) {
        // At level BLOCKED only blocked requests and those with no disposition pass; the
        // disposition is stored in lower case, so BLOCKED becomes "blocked".
        if (requestDisposition == HttpEventDelegate.RequestDisposition.PROCESSED
            && configuration.getApiMetricsLevel() == Configuration.ApiMetricsLevel.BLOCKED) {
          return Collections.emptyList();
        }
        fact.setDimension("request_disposition", requestDisposition.toString().toLowerCase());
      }

      int statusCode = httpEvent.getStatusCode();
      // At level FAILED only status codes that HttpUtils reports as errors pass; at other levels
      // this check keeps every status.
      if (!HttpUtils.isErrorStatusCode(statusCode) &&
          configuration.getApiMetricsLevel() == Configuration.ApiMetricsLevel.FAILED) {
        return Collections.emptyList();
      }
      fact.setDimension("status_code", String.valueOf(statusCode));

      setHttpTags(httpEvent, fact);
      setApiTags(httpEvent, fact);
      setPolicyTags(httpEvent, fact);
      setSizingInfo(httpEvent, fact);
      // An unparsable timestamp discards the partly filled fact, so the whole event is dropped.
      try {
        setTimingInfo(httpEvent, fact);
      } catch (ParseException e) {
        LOGGER.error("Failed to parse time in ISO 8601 format in event: {}", httpEvent.toString());
        return Collections.emptyList();
      }

      return Collections.singleton(new Event<>(fact));
    }

    private void setHttpTags(HttpEventDelegate httpEvent, Fact fact) {
      String clientId = httpEvent.getClientId();
      fact.setDimension("client_id", clientId);

      String clientApp = httpEvent.getClientApp();
      fact.setDimension("client_app", clientApp);

      String clientIp = httpEvent.getClientIp();
      fact.setDimension("remote_host", clientIp);

      String verb = httpEvent.getVerb();
      fact.setDimension("method", verb);

      String userAgent = httpEvent.getUserAgent();
      fact.setDimension("user_agent", userAgent);

      String path = httpEvent.getPath();
      // The query string is cut off, so "/orders?id=5" becomes "/orders"; a path without "?" is
      // kept whole and a null path stays null.
      fact.setDimension("path", StringUtils.substringBefore(path, "?"));
    }

    private void setApiTags(HttpEventDelegate httpEvent, Fact fact) {
      String apiId = httpEvent.getApiId();
      fact.setDimension("api_id", apiId);

      String apiVersionId = httpEvent.getApiVersionId();
      fact.setDimension("api_version_id", apiVersionId);

      String apiName = httpEvent.getApiName();
      fact.setDimension("api_name", apiName);

      String apiVersion = httpEvent.getApiVersion();
      fact.setDimension("api_version", apiVersion);

      String apiInstanceLabel = httpEvent.getApiInstanceLabel();
      fact.setDimension("api_instance_label", apiInstanceLabel);
    }

    private void setPolicyTags(HttpEventDelegate httpEvent, Fact fact) {
      String id = httpEvent.getPolicyId();
      fact.setDimension("policy_id", id);

      String name = httpEvent.getPolicyName();
      fact.setDimension("policy_name", name);

      String outcome = httpEvent.getPolicyOutcome();
      // The policy outcome is stored under the key policy_violation.
      fact.setDimension("policy_violation", outcome);
    }

    private void setTimingInfo(HttpEventDelegate httpEvent, Fact fact) throws ParseException {
      String received = httpEvent.getReceivedTs();
      String replied = httpEvent.getRepliedTs();
      long receivedTs = toEpochTime(received);
      long repliedTs = toEpochTime(replied);
      // _time is the receipt instant in epoch milliseconds; response_time is clamped at zero, so
      // received 1000 and replied 750 (delta -250) reports 0, while replied 1250 reports 250.
      long delta = repliedTs - receivedTs;

      fact.setLongMetric("_time", receivedTs);
      fact.setLongMetric("response_time", Math.max(delta, 0));
    }

    private void setSizingInfo(HttpEventDelegate httpEvent, Fact fact) {
      int requestSize = httpEvent.getRequestBytes();
      // A negative byte count leaves the metric unset; zero is still recorded.
      if (requestSize >= 0) {
        fact.setLongMetric("request_size", (long) requestSize);
      }

      int responseSize = httpEvent.getResponseBytes();
      if (responseSize >= 0) {
        fact.setLongMetric("response_size", (long) responseSize);
      }
    }

    private long toEpochTime(String iso8601dateTime) throws ParseException {
      try {
        // Any failure, including a null or malformed string, is rethrown as a ParseException
        // carrying the input with offset 0, which process turns into a dropped event.
        return ISO_8601_TIME_PARSER.parseMillis(iso8601dateTime);
      } catch (Exception e) {
        throw new ParseException(iso8601dateTime, 0);
      }
    }
  }

  protected interface HttpEventDelegate {
    @Nullable
    RequestDisposition getRequestDisposition();

    int getStatusCode();

    int getRequestBytes();

    int getResponseBytes();

    String getClientId();

    String getClientApp();

    String getClientIp();

    String getVerb();

    String getPath();

    String getUserAgent();

    String getApiId();

    String getApiName();

    String getApiVersion();

    @Nullable
    String getApiVersionId();

    @Nullable
    String getApiInstanceLabel();

    @Nullable
    String getPolicyId();

    @Nullable
    String getPolicyName();

    @Nullable
    String getPolicyOutcome();

    String getReceivedTs();

    String getRepliedTs();

    enum RequestDisposition {
      PROCESSED,
      BLOCKED
    }

  }
}
