/*
 * Runs Fact events on a schedule through an adaptive top-N limiter and emits one aggregated Fact
 * per surviving event group. The outer class holds settings from chained setters, and start builds
 * an EventAggregator inside a SynchronizedEventCollector before handing off to the base scheduler.
 * Setters therefore matter only if called before start. The aggregator appends each incoming Fact
 * to the processor. For each aggregate that has events, collect copies the retained dimensions,
 * the collapsible dimensions and the per-metric count, sum, sum of squares, min and max into a new
 * Fact.
 */
package com.garletia.analytics.collector.pipeline;

import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.data.StringNamePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduledLimiterAndAggregator extends ScheduledReducer<Fact, Fact> {
	private static final String METRIC_SUFFIX_MIN = ".min";
	private static final String METRIC_SUFFIX_MAX = ".max";
	private static final String METRIC_SUFFIX_SUM = ".sum";
	private static final String METRIC_SUFFIX_SOS = ".sos";
	private static final String METRIC_SUFFIX_COUNT = ".count";
	private static final String DEFAULT_OTHER = "other";

	private final int maxOutput;
	private final FactMeta factMeta;
	private String otherValue = DEFAULT_OTHER;
	/**
	 * The value -1 means unset for both sizes, and EventAggregator then leaves the builder's
	 * default. The one exception is that the container size falls back to twice maxOutput when
	 * neither size was set.
	 */
	private int containerSize = -1;
	private int samplingSize = -1;

	public ScheduledLimiterAndAggregator(ScheduledExecutorService executor, long delay, long period, FactMeta factMeta,
			int maxOutput) {
		super(executor, delay, period);
		this.factMeta = factMeta;
		this.maxOutput = maxOutput;
	}

	public ScheduledLimiterAndAggregator(ScheduledExecutorService executor, long period, FactMeta factMeta,
			int maxOutput) {
		this(executor, 0, period, factMeta, maxOutput);
	}

	public ScheduledLimiterAndAggregator setContainerSize(int containerSize) {
		this.containerSize = containerSize;
		return this;
	}

	public ScheduledLimiterAndAggregator setSamplingSize(int samplingSize) {
		this.samplingSize = samplingSize;
		return this;
	}

	public ScheduledLimiterAndAggregator setOtherValue(String otherValue) {
		this.otherValue = otherValue;
		return this;
	}

	@Override
	protected void start() {
		// The aggregator is built here rather than in the constructor, so the container, sampling
		// and other values set through the setters beforehand are used.
		collector = new SynchronizedEventCollector<>(new EventAggregator(maxOutput, containerSize, samplingSize,
				otherValue, factMeta));
		super.start();
	}

	/**
	 * Wraps each name in a StringNamePath, keeping the collection's iteration order in the array.
	 */
	private static NamePath[] toNamePathArray(Collection<String> names) {
		NamePath[] result = new NamePath[names.size()];
		int i = 0;
		for (String name : names) {
			result[i] = new StringNamePath(name);
			i++;
		}
		return result;
	}

	/**
	 * Builds derived metric names by suffix; for example, "latency" becomes "latency.count", and
	 * the other helpers give ".min", ".max", ".sum" and ".sos" the same way.
	 */
	public static String toCountMetric(String baseMetric) {
		return baseMetric + METRIC_SUFFIX_COUNT;
	}

	public static String toMinMetric(String baseMetric) {
		return baseMetric + METRIC_SUFFIX_MIN;
	}

	public static String toMaxMetric(String baseMetric) {
		return baseMetric + METRIC_SUFFIX_MAX;
	}

	public static String toSumMetric(String baseMetric) {
		return baseMetric + METRIC_SUFFIX_SUM;
	}

	public static String toSosMetric(String baseMetric) {
		return baseMetric + METRIC_SUFFIX_SOS;
	}

	private static class EventAggregator implements EventCollector<Fact, Fact> {
		private final NamePath[] retainingDimensions;
		private final String otherValue;
		private final EventProcessor dataLimiterProcessor;

		EventAggregator(int maxOutput, int containerSize, int samplingSize, String otherValue, FactMeta factMeta) {
			this.retainingDimensions = toNamePathArray(factMeta.getRetainingDimensions());
			this.otherValue = otherValue;
			DefaultEventProcessorBuilder builder = new DefaultEventProcessorBuilder().setStrategy(
					StrategyType.ADAPTIVE_TOP_N).setMaxOutput(maxOutput);
			// The sizes are applied only when non-negative. For example, with maxOutput 50 and
			// both sizes at -1, the container size becomes 100. If only the sampling size is set,
			// the container size is left to the builder.
			if (containerSize >= 0) {
				builder.setContainerSize(containerSize);
			}
			if (samplingSize >= 0) {
				builder.setSamplingSize(samplingSize);
			} else if (containerSize < 0) {
				builder.setContainerSize(maxOutput * 2);
			}
			for (NamePath np : retainingDimensions) {
				builder.addRetainingDimension(np);
			}
			for (NamePath np : toNamePathArray(factMeta.getCollapsibleDimensions())) {
				builder.addCollapsibleDimension(np);
			}
			for (NamePath np : toNamePathArray(factMeta.getLongMetrics())) {
				builder.addLongMetric(np);
			}
			for (NamePath np : toNamePathArray(factMeta.getDoubleMetrics())) {
				builder.addDoubleMetric(np);
			}

			this.dataLimiterProcessor = builder.build();
		}

		@Override
		public void add(Event<Fact> event) {
			// Only the Fact value is appended, as a one-element collection, so the incoming
			// event's timestamp is dropped.
			dataLimiterProcessor.append(Collections.singleton(event.getValue()));
		}

		@Override
		public Collection<Event<Fact>> collect() {
			List<Event<Fact>> result = new ArrayList<Event<Fact>>();
			// Every Fact emitted by one collect call shares this single timestamp.
			long time = System.currentTimeMillis();
			List<EventLimiterResult> list = dataLimiterProcessor.retrieveProcessorResult().getLimiterResults();
			for (EventLimiterResult elr : list) {
				EventAggregate[] aggregates = elr.getEventAggregates();
				if (aggregates != null) {
					for (EventAggregate aggregate : aggregates) {
						// The aggregated and limited flags of the limiter result are copied onto
						// each Fact built from its aggregates.
						Fact fact = new Fact(elr.isAggregated(), elr.isLimited());
						// Aggregates with no events produce no output Fact.
						if (aggregate.getEventCount() > 0) {
							collectRetainingDimensions(aggregate, fact);
							collectCollapsibleDimensions(aggregate, fact);
							collectMetricAggregates(aggregate, fact);
							result.add(new Event<Fact>(time, fact));
						}
					}
				}
			}
			return result;
		}

		private void collectRetainingDimensions(EventAggregate aggregate, Fact fact) {
			for (NamePath np : retainingDimensions) {
				// Retained dimension values come from the aggregate's sample event, and a null
				// value leaves that dimension unset on the Fact.
				Object value = aggregate.getSampleEvent().getDimensionValue(np);
				if (value != null) {
					fact.setDimension(np.toString(), value.toString());
				}
			}
		}

		private void collectCollapsibleDimensions(EventAggregate aggregate, Fact fact) {
			NamePath[] collapsibleDimensions = aggregate.getCollapsibleDimensions();
			Object[] collapsibleValues = aggregate.getCollapsibleValues();
			if (collapsibleDimensions != null) {
				for (int i = 0; i < collapsibleDimensions.length; i++) {
					// Indexes collapsibleValues in step with collapsibleDimensions, so both arrays
					// must have matching order and at least the same length.
					if (collapsibleValues[i] != null) {
						// The OTHER sentinel is matched by identity and written as the configured
						// otherValue, which defaults to "other".
						String val = (collapsibleValues[i] == EventAggregate.OTHER) ? otherValue
								: collapsibleValues[i].toString();
						fact.setDimension(collapsibleDimensions[i].toString(), val);
					}
				}
			}
		}

		private void collectMetricAggregates(EventAggregate aggregate, Fact fact) {
			MetricAggregate[] metricAggregates = aggregate.getMetricAggregates();
			if (metricAggregates != null) {
				for (MetricAggregate ma : metricAggregates) {
					String metricBase = ma.getMetricName().toString();
					String countMetricName = toCountMetric(metricBase);
					// The event count is written under each metric's own count name. With metrics
					// "a" and "b", both a.count and b.count carry the same number.
					fact.setLongMetric(countMetricName, aggregate.getEventCount());
					String sumMetricName = toSumMetric(metricBase);
					String sumOfSquaresMetricName = toSosMetric(metricBase);
					String minMetricName = toMinMetric(metricBase);
					String maxMetricName = toMaxMetric(metricBase);
					// aggregate values are laid out as: sum, sum of squares, min, max
					if (ma.isDoubleMetric()) {
						double[] values = ma.getAsDouble();
						// The indices follow the layout noted above, so min is taken from index 2
						// and max from index 3, while sum and sum of squares come from 0 and 1.
						fact.setDoubleMetric(minMetricName, values[2]);
						fact.setDoubleMetric(maxMetricName, values[3]);
						fact.setDoubleMetric(sumMetricName, values[0]);
						fact.setDoubleMetric(sumOfSquaresMetricName, values[1]);
					} else {
						long[] values = ma.getAsLong();
						fact.setLongMetric(minMetricName, values[2]);
						fact.setLongMetric(maxMetricName, values[3]);
						fact.setLongMetric(sumMetricName, values[0]);
						fact.setLongMetric(sumOfSquaresMetricName, values[1]);
					}
				}
			} else {
				// Without metric aggregates, the event count is written under the plain name
				// "count" instead.
				fact.setLongMetric("count", aggregate.getEventCount());
			}
		}
	}
}
