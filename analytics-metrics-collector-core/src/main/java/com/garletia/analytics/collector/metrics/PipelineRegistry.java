/*
 * Builds, starts and caches the event pipelines that turn invocation notifications, API facts and
 * custom metric facts into aggregated metric logs. Inbound and outbound common pipelines and
 * custom metric pipelines are built once per app id (and, for custom metrics, per metric name),
 * kept in maps guarded by pipelinesLock, and stopped by unregister. API metrics pipelines are
 * built fresh on every call and not tracked. Every front pipeline starts with an AsyncProcessor on
 * one shared, lazily created thread pool. Every aggregator and JSON logger uses one shared
 * scheduled executor.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.geo.CountryLookupImpl;
import com.garletia.analytics.collector.log.CustomMetricLogWriter;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.analytics.collector.log.PathTagSanitizer;
import com.garletia.analytics.collector.log.RawApiMetricLogWriter;
import com.garletia.analytics.collector.pipeline.AsyncProcessor;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.EventPipelineInfo;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactCombiner;
import com.garletia.analytics.collector.pipeline.FactMeta;
import com.garletia.analytics.collector.pipeline.IdentityMapper;
import com.garletia.analytics.collector.pipeline.LongAverageCalculator;
import com.garletia.analytics.collector.pipeline.LongMetricDuplicator;
import com.garletia.analytics.collector.pipeline.ScheduledLimiterAndAggregator;
import com.garletia.analytics.collector.pipeline.SynchronizedStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

@Singleton
public class PipelineRegistry {

    /**
     * Read when pipelines are built and, for flags checked per event, on every event; it must be
     * injected before the first pipeline is requested, since both executor suppliers read it on
     * first use.
     */
    @Inject
    private Configuration configuration;

    /**
     * Line-format writer behind every LineFactLogger: inbound and outbound invocation metrics, and
     * custom metrics when JSON logging is off.
     */
    @Inject
    private MetricLogWriter logWriter;

    /**
     * Receives the summary, client IP, path and country JSON batches; raw API facts go to
     * rawApiMetricLogWriter instead.
     */
    @Inject
    private MetricV2LogWriter apiMetricLogWriter;

    @Inject
    private RawApiMetricLogWriter  rawApiMetricLogWriter;

    /**
     * Used only when shouldLogJsonCustomMetrics is true at the time a custom metric pipeline is
     * built.
     */
    @Inject
    private CustomMetricLogWriter customMetricLogWriter;

    /* registry */

    private final Object pipelinesLock = new Object();

    /**
     * One entry per app id, holding the common inbound pipeline and its FactCombiner. Every
     * inbound front pipeline of that app feeds into it.
     */
    @GuardedBy("pipelinesLock")
    private Map<String, EventPipelineInfo<InvocationContext>> inboundCommonPipelineMap = new HashMap<>();

    /**
     * One common outbound pipeline per app id; unlike inbound, its combiner is not exposed.
     */
    @GuardedBy("pipelinesLock")
    private Map<String, EventPipeline<InvocationContext>> outboundCommonPipelineMap = new HashMap<>();

    // application guid to metricname to pipeline map
    @GuardedBy("pipelinesLock")
    private Map<String, Map<String, EventPipeline<Fact>>> customPipelineMap = new HashMap<>();

    /**
     * Memoized, so a single fixed-size pool (core = max = thread pool size) is created on first
     * get and shared by every AsyncProcessor. The work queue is bounded at the prebuffer size.
     * When it is full, DiscardOldestPolicy drops the oldest queued task to admit the new one. For
     * example, with 2 busy threads and a queue of 2 already full, a fifth task evicts the first
     * queued task.
     */
    private final Supplier<ExecutorService> executorSupplier = Suppliers
        .memoize(new Supplier<ExecutorService>() {
            @Override
            public ExecutorService get() {
                return new ThreadPoolExecutor(
                        configuration.getThreadPoolSize(),
                        configuration.getThreadPoolSize(), 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(configuration.getPrebufferMaxSize()),
                        new ThreadFactoryBuilder().setNameFormat("Pipeline-AsyncProcessor-%d").build(),
                        new ThreadPoolExecutor.DiscardOldestPolicy());
            }
    });

    /**
     * Shared by every aggregator and JSON logger: the configuration's scheduled executor, taken on
     * first use.
     */
    private final Supplier<ScheduledExecutorService> scheduledExecSupplier = Suppliers
        .memoize(new Supplier<ScheduledExecutorService>() {
            @Override
            public ScheduledExecutorService get() {
                return configuration.getScheduledExecutorService().get();
            }
    });

    /* factories of pipelines */

    /**
     * Inbound Pipeline:
     *   x -> x -> SynchronizedStep -> InvocationContextToFactTransformer -> FactCombiner -> PingEndpointFilter -> endpoint templates -> ...
     *                                                                                                              |
     *                                                                                                           branch
     *                                                                                                              |
     *                                                                                                              v
     *                                                                                                   invocation metric tail
     *
     * The correlator returned with the pipeline is the FactCombiner of the app's common pipeline.
     */
    public <T> EventPipelineInfo<T> createInboundPipelineInfo(String appId,
            EventMapper<T, InvocationContext> notificationMapper) {
        // With no template supplier, a common pipeline first built by this call passes endpoints
        // through unchanged. A pipeline already cached keeps whatever supplier it was built with.
        return createInboundPipelineInfo(appId, notificationMapper, null);
    }

    /**
     * The endpoint template supplier is used only by the call that builds the app's common
     * pipeline.
     */
    public <T> EventPipelineInfo<T> createInboundPipelineInfo(String appId,
            EventMapper<T, InvocationContext> notificationMapper,
            @Nullable Supplier<List<String>> endpointTemplateSupplier) {
        // A new LineFactLogger is created on every call, but only the call that builds the common
        // pipeline actually uses it.
        EventPipelineInfo<InvocationContext> commonPipelineInfo = getCommonInboundPipeline(appId,
                new LineFactLogger(Metrics.INBOUND_INVOCATION.getName(), logWriter), endpointTemplateSupplier);
        EventPipeline<InvocationContext> commonPipeline = commonPipelineInfo.getPipeline();

        EventPipeline<T> pipeline;
        // On Mule 3 the mapper runs on the notifying thread and hands mapped contexts to the pool.
        // Otherwise the raw notification is queued first and mapped on a pool thread.
        if (configuration.getMuleMajorVersion()==3) {
            pipeline = EventPipeline.startWith(notificationMapper)
                    .continueWith(new AsyncProcessor(executorSupplier.get()))
                    .endWith(commonPipeline);
        } else {
            pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                    .continueWith(notificationMapper)
                    .endWith(commonPipeline);
        }

        pipeline.start();

        // Pairs the new front pipeline with the shared combiner, so all front pipelines of one app
        // report the same correlator.
        return new EventPipelineInfo<>(pipeline, commonPipelineInfo.getCorrelator());
    }

    /**
     * Check-then-build happens under one lock, so concurrent first calls for the same app id build
     * exactly one pipeline and share it.
     */
    EventPipelineInfo<InvocationContext> getCommonInboundPipeline(String appId, EventConsumer<Fact> invocationMetricLogger,
            @Nullable Supplier<List<String>> endpointTemplateSupplier) {
        synchronized (pipelinesLock) {
            EventPipelineInfo<InvocationContext> cachedPipeline = inboundCommonPipelineMap.get(appId);

            if (cachedPipeline == null) {
                @SuppressWarnings("unchecked")
                    Collection<EventPipeline<Fact>> fantail = new ArrayList<EventPipeline<Fact>>();
                // The fork has a single branch, the invocation metric tail, which is built and
                // started before the pipeline that feeds it.
                fantail.add(createInvocationMetricTail(appId, Metrics.INBOUND_INVOCATION, invocationMetricLogger));

                // Reads the combiner size limit from configuration at build time; later
                // configuration changes do not resize it.
                FactCombiner combiner = new FactCombiner(configuration.getCombinerMaxSize(), "response_type", "response_time");
                EventPipeline<InvocationContext> pipeline = EventPipeline
                        .startWith(new SynchronizedStep())
                        .continueWith(new InvocationContextToFactTransformer())
                        .continueWith(combiner)
                        .continueWith(new PingEndpointFilter())
                        .continueWith(createEndpointTemplateMapper(endpointTemplateSupplier))
                        .fork(fantail);

                // Started before it is cached, so callers never receive an unstarted common
                // pipeline.
                pipeline.start();
                cachedPipeline = new EventPipelineInfo<>(pipeline, combiner);

                this.inboundCommonPipelineMap.put(appId, cachedPipeline);
            }

            return cachedPipeline;
        }
    }

    /**
     * While RAML-based endpoint normalization is enabled, replaces the endpoint of a fact with the
     * first endpoint template it matches below its base path, a "{...}" template segment matching
     * any one segment: with templates ["/users/{id}"], "/api/users/ann" under base path "/api"
     * becomes "/api/users/{id}". Other endpoints are kept.
     */
    private EventMapper<Fact, Fact> createEndpointTemplateMapper(@Nullable final Supplier<List<String>> endpointTemplateSupplier) {
        // Always passes the same event on, as a singleton. A match rewrites the fact's endpoint
        // dimension in place rather than creating a new fact.
        return new EventMapper<Fact, Fact>() {
            @Override
            public Collection<Event<Fact>> process(Event<Fact> event) {
                Fact fact = event.getValue();
                String endpoint = fact.getDimension("endpoint");
                // A missing base path becomes "", which every endpoint starts with, so matching
                // then runs against the whole endpoint.
                String basePath = Objects.toString(fact.getAttribute(Fact.Attribute.BASE_PATH), "");
                // The normalization flag and the template list are both read per event, so
                // toggling the flag or changing the supplied list affects later events without
                // rebuilding.
                if (endpointTemplateSupplier != null && endpoint != null && endpoint.startsWith(basePath)
                        && configuration.isRamlBasedEndpointNormalizationEnabled()) {
                    // The limit of -1 keeps empty segments. "/users/ann" gives ["", "users",
                    // "ann"], while "/users/ann/" gives a fourth, empty segment and so fails to
                    // match the three-segment "/users/{id}".
                    String[] segments = endpoint.substring(basePath.length()).split("/", -1);
                    // Templates are tried in list order, and the break stops at the first match,
                    // so earlier templates take priority.
                    for (String template : endpointTemplateSupplier.get()) {
                        if (matchesTemplate(segments, template.split("/", -1))) {
                            fact.setDimension("endpoint", basePath + template);
                            break;
                        }
                    }
                }
                return Collections.singleton(event);
            }
        };
    }

    /**
     * Matches only when both arrays have the same segment count and every non-variable template
     * segment equals the endpoint segment at the same position.
     */
    private static boolean matchesTemplate(String[] segments, String[] templateSegments) {
        if (segments.length != templateSegments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            String templateSegment = templateSegments[i];
            // Any segment wrapped in braces, including "{}", is a variable. It matches any
            // endpoint segment, even an empty one, so "/users/{id}" matches "/users/".
            boolean variable = templateSegment.startsWith("{") && templateSegment.endsWith("}");
            if (!variable && !templateSegment.equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Outbound Pipeline:
     *   x -> x -> SynchronizedStep -> InvocationContextToFactTransformer -> FactCombiner -> invocation metric tail
     *
     */
    public <T> EventPipeline<T> createOutboundPipeline(String appId,
            EventMapper<T, InvocationContext> notificationMapper) {
        // Same logger scheme as inbound, but under the outbound metric name; the new logger is
        // used only if the common pipeline is built here.
        EventPipeline<InvocationContext> commonPipeline = getCommonOutboundPipeline(appId, new LineFactLogger(Metrics.OUTBOUND_INVOCATION.getName(), logWriter));

        EventPipeline<T> pipeline;
        // Same thread-ordering choice as the inbound front pipeline.
        if (configuration.getMuleMajorVersion()==3) {
            pipeline = EventPipeline.startWith(notificationMapper)
                    .continueWith(new AsyncProcessor(executorSupplier.get()))
                    .endWith(commonPipeline);
        } else {
            pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                    .continueWith(notificationMapper)
                    .endWith(commonPipeline);
        }

        pipeline.start();

        return pipeline;
    }

    /**
     * Unlike inbound, there is no endpoint filter, no endpoint templating and no fork, and the
     * combiner is not returned.
     */
    private EventPipeline<InvocationContext> getCommonOutboundPipeline(String appId, EventConsumer<Fact> invocationMetricLogger) {
        synchronized (pipelinesLock) {
            EventPipeline<InvocationContext> cachedPipeline = outboundCommonPipelineMap.get(appId);

            if (cachedPipeline == null) {
                cachedPipeline = EventPipeline
                        .startWith(new SynchronizedStep())
                        .continueWith(new InvocationContextToFactTransformer())
                        .continueWith(new FactCombiner(configuration.getCombinerMaxSize(), "response_type", "response_time"))
                        .endWith(createInvocationMetricTail(appId, Metrics.OUTBOUND_INVOCATION, invocationMetricLogger));

                // Started before caching, as with the inbound pipeline.
                cachedPipeline.start();

                this.outboundCommonPipelineMap.put(appId, cachedPipeline);
            }

            return cachedPipeline;
        }
    }

    /**
     * Invocation Metric Tail:
     *   PathTagSanitizer  ->
     *     Aggregator ->
     *       LongAvgCalculator ->
     *         LongMetricDuplicator ->
     *           EnvProvider -> <LineFactLogger>
     *
     */
    private EventPipeline<Fact> createInvocationMetricTail(String appId, FactMeta factMeta, EventConsumer<Fact> eventConsumer) {

        // Each tail gets its own aggregator on the shared scheduled executor, with sampling size 5
        // and container size 1000 fixed here. The remaining limits come from configuration.
        // EnvironmentProvider is bound to this app id, so inbound and outbound tails are never
        // shared between apps.
        EventPipeline<Fact> p = EventPipeline
          .startWith(new PathTagSanitizer("endpoint"))
          .continueWith(new ScheduledLimiterAndAggregator(scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(), factMeta, 1)
              .setSamplingSize(5)
              .setContainerSize(1000)
              .setOtherValue(configuration.getOtherValue()))
          .continueWith(new LongAverageCalculator("response_time", "avg_response_time"))
          .continueWith(new LongMetricDuplicator("response_time.count", "avg_request_count"))
          .continueWith(new EnvironmentProvider(configuration, appId))
          .endWith(eventConsumer);

        // Each branch is started by its own factory before the parent pipeline is assembled and
        // started.
        p.start();

        return p;
    }

    /**
     * Api Metrics Tail:
     *                     +- raw pipeline
     *                     |- summary pipeline
     *   IdentityMapper ->|- client ip pipeline
     *                     |- path pipeline
     *                     +- country pipeline (if isApiGeohashMetricEnabled)
     *
     */
    private EventPipeline<Fact> createApiMetricTail(
            JsonFactLogger rawMetricLogger,
            JsonFactLogger summaryMetricLogger,
            JsonFactLogger clientIpMetricLogger,
            JsonFactLogger pathMetricLogger,
            JsonFactLogger countryMetricLogger) {
        // Each tail receives every fact from the fork and filters or aggregates it independently.
        @SuppressWarnings("unchecked")
        Collection<EventPipeline<Fact>> fantail = new ArrayList<EventPipeline<Fact>>();
        fantail.add(createApiRawMetricTail(rawMetricLogger));
        fantail.add(createApiSummaryMetricTail(summaryMetricLogger));
        fantail.add(createApiClientIpMetricTail(clientIpMetricLogger));
        fantail.add(createApiPathMetricTail(pathMetricLogger));
        // When the geohash flag is off at build time, the country logger is passed in but never
        // attached to any branch.
        if (configuration.isApiGeohashMetricEnabled()) {
            fantail.add(createApiCountryMetricTail(countryMetricLogger));
        }

        // IdentityMapper only passes facts through to the fork; the branches do all the work.
        EventPipeline<Fact> p = EventPipeline
          .startWith(new IdentityMapper())
          .fork(fantail);

        p.start();

        return p;
    }

    /* api raw metric */

    EventPipeline<Fact> createApiRawMetricTail(JsonFactLogger logger) {
        EventPipeline<Fact> p = EventPipeline
            .startWith(new EventMapper<Fact, Fact>() {
                @Override
                public Collection<Event<Fact>> process(Event<Fact> event) {
                    // The raw flag is checked per event. Returning an empty list drops the fact
                    // from this branch only, while the other branches still receive it.
                    if (configuration.isRawApiMetricEnabled()) {
                        return Collections.singleton(event);
                    } else {
                        return Collections.emptyList();
                    }
                }

            })
            .endWith(logger);

        p.start();

        return p;
    }

    /* api summary metric */

    private EventPipeline<Fact> createApiSummaryMetricTail(JsonFactLogger logger) {
        // Unlike the other API tails, the fourth aggregator argument and the sampling size are
        // both fixed at 5 rather than taken from configuration.
        EventPipeline<Fact> p = EventPipeline
            .startWith(new ScheduledLimiterAndAggregator(scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(), Metrics.API_SUMMARY_METRIC, 5)
            .setSamplingSize(5)
            .setContainerSize(1000)
            .setOtherValue(configuration.getOtherValue())
            )
            .endWith(logger);

        p.start();

        return p;
    }

    /* api client ip metric */

    private EventPipeline<Fact> createApiClientIpMetricTail(JsonFactLogger logger) {
        // The client IP sampling size setting feeds both the fourth aggregator argument and
        // setSamplingSize.
        EventPipeline<Fact> p = EventPipeline
            .startWith(new ScheduledLimiterAndAggregator(scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(), Metrics.API_CLIENT_IP_METRIC, configuration.getApiMetricsClientIpSamplingSize())
               .setSamplingSize(configuration.getApiMetricsClientIpSamplingSize())
               .setContainerSize(1000)
               .setOtherValue(configuration.getOtherValue())
            )
            .endWith(logger);

        p.start();

        return p;
    }

    /* api path metric */

    private EventPipeline<Fact> createApiPathMetricTail(JsonFactLogger logger) {
        // The "path" tag is sanitized before aggregation, so aggregation groups on sanitized
        // values.
        EventPipeline<Fact> p = EventPipeline
            .startWith(new PathTagSanitizer("path"))
            .continueWith(new ScheduledLimiterAndAggregator(scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(), Metrics.API_PATH_METRIC, configuration.getApiMetricsPathSamplingSize())
                    .setSamplingSize(configuration.getApiMetricsPathSamplingSize())
                    .setContainerSize(1000)
                    .setOtherValue(configuration.getOtherValue())
            )
            .endWith(logger);

        p.start();

        return p;
    }

    /* api country metric */

    private EventPipeline<Fact> createApiCountryMetricTail(JsonFactLogger logger) {
        // Built only when the geohash flag is on, as decided in createApiMetricTail.
        EventPipeline<Fact> p = EventPipeline
            .startWith(new ScheduledLimiterAndAggregator(scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(), Metrics.API_GEOHASH_METRIC, configuration.getApiMetricsGeohashSamplingSize())
                    .setSamplingSize(configuration.getApiMetricsGeohashSamplingSize())
                    .setContainerSize(1000)
                    .setOtherValue(configuration.getOtherValue())
            )
            .endWith(logger);

        p.start();

        return p;
    }

    /* custom metrics */

    /**
     * Create an custom metric pipeline which aggregates metric data:
     *
     *   AsyncProcessor ->
     *     Aggregator ->
     *       EnvProvider -> <LineFactLogger>
     *       or, when shouldLogJsonCustomMetrics, <JsonFactLogger> to the custom metric log
     *
     */
    public EventPipeline<Fact> getCustomMetricPipeline(String appId, String metricName, FactMeta metricMeta) {
        // Holding the lock across reset, lookup and build keeps a concurrent caller from seeing a
        // half-cleared map or building a duplicate pipeline.
        synchronized (pipelinesLock) {
            // After a configuration reset every custom metric pipeline is built again, in the new format.
            if (configuration.shouldResetCustomMetricsPipeline()) {
                for (Map<String, EventPipeline<Fact>> pipelines : customPipelineMap.values()) {
                    for (EventPipeline<Fact> p : pipelines.values()) {
                        // Every old pipeline is stopped before the map is cleared, so pipelines
                        // dropped by the reset are not left running.
                        p.stop();
                    }
                }
                customPipelineMap.clear();
            }
            // Per-app maps are created on demand and are removed as a whole by unregister.
            Map<String, EventPipeline<Fact>> appMap = customPipelineMap.get(appId);
            if (appMap == null) {
                appMap = new HashMap<>();
                customPipelineMap.put(appId, appMap);
            }
            
            EventPipeline<Fact> cachedPipeline = appMap.get(metricName);

            if (cachedPipeline == null) {
                // The AsyncProcessor makes aggregation run on the shared pool instead of the
                // caller's thread. The fourth aggregator argument comes from the configured top N.
                EventPipeline.Builder<Fact, Fact, Fact> aggregated = EventPipeline.startWith(new AsyncProcessor<Fact>(executorSupplier.get()))
                        .continueWith(new ScheduledLimiterAndAggregator(scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(), metricMeta, configuration.getAggregationTopN()).setOtherValue(configuration.getOtherValue()));
                // JSON batches take the environment dimensions as their commons; metric lines carry them.
                cachedPipeline = configuration.shouldLogJsonCustomMetrics()
                        ? aggregated.endWith(new JsonFactLogger(metricMeta, new EnvironmentProvider(configuration, appId), scheduledExecSupplier.get(),
                                configuration.getAggregationTimeInterval(), customMetricLogWriter, Metrics.BATCHER_SETTINGS_MAP))
                        : aggregated.continueWith(new EnvironmentProvider(configuration, appId))
                        .endWith(new LineFactLogger(metricMeta.getName(), logWriter));
                // Started before caching, so any later lookup returns a running pipeline.
                cachedPipeline.start();

                appMap.put(metricName, cachedPipeline);
            }

            return cachedPipeline;
        }
    }

    /* eventpipelines with extended batcher */

    /**
     * Api Metrics Pipeline:
     *   AsyncProcessor ->
     *       <initialMapper> ->
     *         CountryMapper (if isApiGeohashMetricEnabled, otherwise IdentityMapper) ->
     *           api metrics tail
     *
     */
    @SuppressWarnings("unchecked")
    public <T> EventPipeline<T> createApiMetricsPipeline(EventMapper<T, Fact> initialMapper) {
        // One commons producer is shared by all five JSON loggers of this pipeline.
        EventProducer<Fact> commonTags = new ApiMetricsCommonsProducer(configuration);

        // Raw facts are written through their own writer. The other four loggers share
        // apiMetricLogWriter.
        JsonFactLogger rawMetricLogger = new JsonFactLogger(Metrics.API_RAW_METRIC, commonTags,
                scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(),
                rawApiMetricLogWriter,
                Metrics.BATCHER_SETTINGS_MAP);

        JsonFactLogger summaryMetricLogger = new JsonFactLogger(Metrics.API_SUMMARY_METRIC, commonTags,
                scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(),
                apiMetricLogWriter,
                Metrics.BATCHER_SETTINGS_MAP);

        JsonFactLogger clientIpMetricLogger = new JsonFactLogger(Metrics.API_CLIENT_IP_METRIC, commonTags,
                scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(),
                apiMetricLogWriter,
                Metrics.BATCHER_SETTINGS_MAP);

        JsonFactLogger pathMetricLogger = new JsonFactLogger(Metrics.API_PATH_METRIC, commonTags,
                scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(),
                apiMetricLogWriter,
                Metrics.BATCHER_SETTINGS_MAP);

        // Created even when the geohash flag is off; in that case nothing routes facts to it.
        JsonFactLogger countryMetricLogger = new JsonFactLogger(Metrics.API_GEOHASH_METRIC, commonTags,
            scheduledExecSupplier.get(), configuration.getAggregationTimeInterval(),
            apiMetricLogWriter,
            Metrics.BATCHER_SETTINGS_MAP);

        // Neither the pipeline nor its loggers are cached, so each call builds and starts a
        // complete new set that unregister never stops.
        EventPipeline<T> pipeline =
                EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                        .continueWith(initialMapper)
                        // Reads the location database in the geo folder at build time, so a pipeline built after a download uses the new one.
                        .continueWith(configuration.isApiGeohashMetricEnabled() ? new CountryMapper(new CountryLookupImpl(
                                configuration.getGeoDbPath().resolve(configuration.getExistingGeoDbFilename()))) : new IdentityMapper())
                        .endWith(createApiMetricTail(rawMetricLogger, summaryMetricLogger, clientIpMetricLogger, pathMetricLogger, countryMetricLogger));

        // All five tails are started inside createApiMetricTail before this front pipeline starts.
        pipeline.start();

        return pipeline;
    }

    /**
     * Each pipeline is removed before it is stopped, so a later get for the same appId builds a
     * fresh one. An unknown appId is a no-op. The front pipelines returned by
     * createInboundPipelineInfo and createOutboundPipeline are not tracked, and the shared executors
     * are not shut down here.
     */
    public void unregister(String appId) {
        synchronized (pipelinesLock) {
            // unregister pipelines from map
            EventPipelineInfo<?> inboundPipeline = inboundCommonPipelineMap.remove(appId);
            if (inboundPipeline != null) {
                inboundPipeline.getPipeline().stop();
            }

            EventPipeline<?> outboundPipeline = outboundCommonPipelineMap.remove(appId);
            if (outboundPipeline != null) {
                outboundPipeline.stop();
            }

            // Removes the app's whole metric-name map at once and stops each of its pipelines.
            Map<String,EventPipeline<Fact>> customMetricPipelines = customPipelineMap.remove(appId);
            if (customMetricPipelines != null) {
                for (EventPipeline<Fact> p : customMetricPipelines.values()) {
                    p.stop();
                }
            }
        }
    }
}
