/*
 * Builds and starts event pipelines that turn invocation events into aggregated facts written by
 * FactLogger. Each createPipeline call makes a new front pipeline: an async buffer followed by the
 * caller's mapper. That front pipeline ends in a common tail shared per app id and FactMeta, kept
 * in commonPipelineMap and guarded by the class's synchronized methods. Custom metric pipelines
 * are built separately and not kept. unregister stops and drops an app's shared tails.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.agent.InvocationContext;
import com.garletia.analytics.collector.agent.InvocationContextToFactTransformer;
import com.garletia.analytics.collector.log.FactLogger;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.PathTagSanitizer;
import com.garletia.analytics.collector.pipeline.AsyncProcessor;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactCombiner;
import com.garletia.analytics.collector.pipeline.FactMeta;
import com.garletia.analytics.collector.pipeline.LongAverageCalculator;
import com.garletia.analytics.collector.pipeline.LongMetricDuplicator;
import com.garletia.analytics.collector.pipeline.ScheduledLimiterAndAggregator;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PipelineRegistry {

	@Inject
	private Configuration configuration;
	@Inject
	private MetricLogWriter logWriter;

	/**
	 * Maps app id, then FactMeta, to a started common pipeline. Both levels are plain HashMaps, so
	 * they are only touched inside synchronized methods.
	 */
	private Map<String, Map<FactMeta, EventPipeline<InvocationContext>>> commonPipelineMap = new HashMap<>();

	/**
	 * Every call creates and starts a new front pipeline. Calls with the same app id and FactMeta
	 * feed one shared tail, and so share a single aggregator.
	 */
	public synchronized <T> EventPipeline<T> createPipeline(
			String appId,
			FactMeta factMeta,
			EventMapper<T, InvocationContext> notificationMapper) {
		EventPipeline<T> pipeline = EventPipeline
				.startWith(new AsyncProcessor(configuration.getPrebufferMaxSize()))
				.continueWith(notificationMapper)
				.endWith(getCommonPipeline(appId,factMeta));
		pipeline.start();
		return pipeline;
	}

	/**
	 * Called only from the synchronized createPipeline, so the lazy creation below runs under that
	 * lock. A new tail is started before it is stored.
	 */
	private EventPipeline<InvocationContext> getCommonPipeline(String appId, FactMeta factMeta) {
		Map<FactMeta, EventPipeline<InvocationContext>> innerMap = commonPipelineMap.get(appId);
		if(innerMap == null) {
			innerMap = new HashMap<>();
			commonPipelineMap.put(appId,innerMap);				
		}
		EventPipeline<InvocationContext> pipeline = innerMap.get(factMeta);
		if(pipeline == null) {
			// Stage order: combine by response type and time, sanitize the endpoint tag, then
			// limit and aggregate. Averaging and count duplication then run on the aggregated
			// facts, before environment tags are added and the fact is logged.
			pipeline = EventPipeline
					.startWith(new InvocationContextToFactTransformer(factMeta.getName()))
					.continueWith(new FactCombiner(configuration.getCombinerMaxSize(), Metrics.RESPONSE_TYPE_TAG, Metrics.RESPONSE_TIME_TAG))
					.continueWith(new PathTagSanitizer(Metrics.ENDPOINT_TAG))
					.continueWith(new ScheduledLimiterAndAggregator(configuration.getAggregationTimeInterval(), factMeta, configuration.getAggregationTopN())
							.setOtherValue(configuration.getOtherValue()))
					.continueWith(new LongAverageCalculator(Metrics.RESPONSE_TIME_TAG,Metrics.AVG_RESPONSE_TIME_TAG))
					.continueWith(new LongMetricDuplicator(Metrics.RESPONSE_TIME_COUNT_TAG,Metrics.AVG_REQUEST_COUNT_TAG))
					.continueWith(new EnvironmentProvider(configuration, appId))
					.endWith(new FactLogger(logWriter));
			pipeline.start();
			innerMap.put(factMeta, pipeline);
		}
		return pipeline;
	}

	/**
	 * Unlike createPipeline, this method is not synchronized and stores nothing. The caller owns
	 * the returned pipeline, and unregister never stops it.
	 */
	public EventPipeline<Fact> createCustomMetricPipeline(String appId, String metricName, FactMeta metricMeta) {
		EventPipeline<Fact> pipeline = EventPipeline
				.startWith(new AsyncProcessor(configuration.getPrebufferMaxSize()))
				.continueWith(new ScheduledLimiterAndAggregator(configuration.getAggregationTimeInterval(), metricMeta, configuration.getAggregationTopN())
						.setOtherValue(configuration.getOtherValue()))
				.continueWith(new EnvironmentProvider(configuration, appId))
				.endWith(new FactLogger(logWriter));
		pipeline.start();
		return pipeline;
	}

	/**
	 * Front pipelines created earlier are not stopped here. A later createPipeline for the same
	 * app id builds and starts a fresh tail.
	 */
	public synchronized void unregister(String appId) {
		Map<FactMeta, EventPipeline<InvocationContext>> commonPipelines = commonPipelineMap.remove(appId);
		if (commonPipelines != null) {
			for (EventPipeline<InvocationContext> p : commonPipelines.values()) {
				p.stop();
			}
		}
	}

}
