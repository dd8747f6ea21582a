/*
 * Converts a JVM metric name and value into a MetricRecord. The measure name is built from a
 * category prefix and the parts of the metric name, and the value is stored under a single field.
 * Two name shapes are handled: an MBean-style name with commas, such as
 * type=GarbageCollector,name=PS Scavenge:gc ps scavenge collection count, and a colon-separated
 * name, optionally after java.lang:type=. Static tables map known categories to a prefix, rename
 * collector and pool names to a common form, and list categories to drop. Null is returned for
 * dropped or unparsable names.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Strings;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Singleton;

@Singleton
class JMXMetricParser {

	public MetricRecord parse(String metricName, Object value, List<Tuple<String, String>> tags) {
		boolean isMbeanName = metricName.contains(",");
		List<Tuple<String, String>> values = new ArrayList<>();
		StringBuilder name = new StringBuilder();
		if (isMbeanName) {
			String[] parts = metricName.split(",");
			// The text after the = in the first comma part is the category; without text after an
			// = the metric is dropped.
			String[] typeParts = parts[0].split(EQUALS);
			if (typeParts.length < 2)
				return null;
			String metricPartName = typeParts[1];

			// Skipping ignores case, so type=MemoryPool is dropped.
			if (skipCategories.contains(metricPartName.toLowerCase()))
				return null;

			name.append(appendCategory(metricPartName));
			final String valuePart;
			if (parts.length > 1) {
				int indexOfName = parts[1].indexOf(EQUALS);
				if (indexOfName > 0 && parts[1].length() >= 5) {
					// Drops the first five characters, a key such as name=, and splits the rest on
					// colons. For example, name=PS Scavenge:gc ps scavenge collection count gives
					// the name part parnew and the field gc par new collection count after
					// translation.
					String[] valueParts = parts[1].substring(5).split(PART_SEPARATOR);
					if (valueParts.length < 2)
						return null;

					name.append(DOT).append(translate(valueParts[0]));
					valuePart = translate(valueParts[1]);
				} else {
					valuePart = parts[1];
				}
			} else {
				valuePart = "value";
			}
			values.add(Tuple.tuple(Strings.normalize(Strings.toCamelCase(valuePart)), value.toString()));
		} else {
			String partialName = metricName;
			// 15 is the length of java.lang:type=, so only the text after it is parsed. For
			// example, java.lang:type=Memory:HeapMemoryUsage becomes Memory:HeapMemoryUsage,
			// giving category jvm.memory and field HeapMemoryUsage before normalizing.
			if (metricName.contains("java.lang:type=")) {
				int idx = metricName.indexOf("java.lang:type=");
				partialName = metricName.substring(idx + 15);
			}
			String[] valueParts = partialName.split(PART_SEPARATOR);
			if (valueParts.length < 2)
				return null;
			String metricNamePart = valueParts[0];

			if (skipCategories.contains(metricNamePart.toLowerCase()))
				return null;

			name.append(appendCategory(metricNamePart));
			values.add(Tuple.tuple(Strings.normalize(Strings.toCamelCase(valueParts[1])), value.toString()));
		}
		return MetricRecord.create(Strings.normalize(Strings.toCamelCase(name.toString())), tags, values);
	}

	/**
	 * Finds the known category equal to the name, ignoring case, and returns its prefix joined to
	 * the translated key. For example, Threading gives jvm.threading, and ps eden space gives
	 * jvm.memory.par eden space. An unknown name is returned unchanged. All keys are lowercase and
	 * distinct, so at most one can match and the HashMap's order does not matter.
	 */
	private String appendCategory(String metricName) {
		return knownCategories.keySet().stream().filter(new Predicate<String>() {
			@Override
			public boolean test(String anotherString) {
				return metricName.equalsIgnoreCase(anotherString);
			}
		}).map(new Function<String, String>() {
			@Override
			public String apply(String m) {
				m = translate(m);
				return knownCategories.get(m) + DOT + m;
			}
		}).findFirst().orElse(metricName);
	}

	/**
	 * The lookup is case-sensitive and returns the input when there is no entry, e.g. PS Scavenge
	 * maps but ps scavenge does not.
	 */
	private static String translate(String val) {
		return translations.getOrDefault(val, val);
	}

	private static Map<String, String> knownCategories = new HashMap<>();
	private static Map<String, String> translations = new HashMap<>();
	private static List<String> skipCategories = new ArrayList<>();

	private static final String EQUALS = "=";
	private static final String PART_SEPARATOR = ":";
	private static final String DOT = ".";

	private static final String JVM = "jvm";
	private static final String MEMORY = "jvm.memory";

	static {
		skipCategories.add("memorypool");
		knownCategories.put("par eden space", MEMORY);
		knownCategories.put("ps eden space", MEMORY);
		knownCategories.put("metaspace", MEMORY);
		knownCategories.put("par survivor space", MEMORY);
		knownCategories.put("ps survivor space", MEMORY);
		knownCategories.put("code cache", MEMORY);
		knownCategories.put("compressed class space", MEMORY);
		knownCategories.put("tenured gen", MEMORY);
		knownCategories.put("ps old gen", MEMORY);
		knownCategories.put("operatingsystem", "jvm.cpu");
		knownCategories.put("classloading", JVM);
		knownCategories.put("threading", JVM);
		knownCategories.put("memory", JVM);
		knownCategories.put("runtime", JVM);
		knownCategories.put("garbagecollector", JVM);
		translations.put("ps eden space", "par eden space");
		translations.put("ps survivor space", "par survivor space");
		translations.put("ps old gen", "tenured gen");
		translations.put("PS MarkSweep", "marksweepcompact");
		translations.put("gc ps markSweep collection count", "gc markSweep collection count");
		translations.put("gc ps markSweep collection time", "gc markSweep collection time");
		translations.put("PS Scavenge", "parnew");
		translations.put("gc ps scavenge collection count", "gc par new collection count");
		translations.put("gc ps scavenge collection time", "gc par new collection time");
	}

}
