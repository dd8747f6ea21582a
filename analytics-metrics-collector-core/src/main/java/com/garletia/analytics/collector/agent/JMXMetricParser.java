/*
 * Converts JMX metric names into MetricRecords with a category-prefixed name and one value entry.
 * A name containing a comma is split into a type part and an optional name part. Any other name is
 * read as category:value, after dropping a java.lang:type= prefix if one is present. Category
 * lookup and renaming use three static tables filled once in the static block. Names whose
 * category is in the skip list, or that cannot be split, yield null.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import static com.garletia.analytics.collector.util.Strings.normalize;
import static com.garletia.analytics.collector.util.Strings.toCamelCase;

@Singleton
class JMXMetricParser {
    /**
     * Keys are lower-case names after translation; values are the prefix put before the name.
     */
    private static Map<String, String> knownCategories = new HashMap<>();
    /**
     * Lower-case source names mapped to the names reported in their place; lookups lower-case the
     * input first.
     */
    private static Map<String, String> translations = new HashMap<>();
    /**
     * Categories matched in lower case; a match makes parse return null.
     */
    private static List<String> skipCategories = new ArrayList<>();

    private static final String EQUALS = "=";
    private static final String PART_SEPARATOR = ":";
    private static final String DOT = ".";
    private static final String JVM = "jvm";
    private static final String MEMORY = JVM + ".memory";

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
        knownCategories.put("operatingsystem", JVM + ".cpu");

        knownCategories.put("classloading", JVM);
        knownCategories.put("threading", JVM);
        knownCategories.put("memory", JVM);
        knownCategories.put("runtime", JVM);
        knownCategories.put("garbagecollector", JVM);

        translations.put("ps eden space", "par eden space");
        translations.put("ps survivor space", "par survivor space");
        translations.put("ps old gen", "tenured gen");
        translations.put("ps marksweep", "marksweepcompact");
        translations.put("gc ps marksweep collection count", "gc markSweep collection count");
        translations.put("gc ps marksweep collection time", "gc markSweep collection time");
        translations.put("ps scavenge", "parnew");
        translations.put("gc ps scavenge collection count", "gc parnew collection count");
        translations.put("gc ps scavenge collection time", "gc parnew collection time");
    }


    @Nullable
    public MetricRecord parse(String metricName, Object value, List<Tuple<String, String>> tags) {
        // A comma anywhere selects the MBean branch. For example, type=GarbageCollector,name=PS
        // Scavenge:CollectionCount gives category jvm.GarbageCollector, appends .parnew after
        // translation and takes CollectionCount as the value key, all before toCamelCase and
        // normalize are applied.
        boolean isMbeanName = metricName.contains(",");
        List<Tuple<String, String>> values = new ArrayList<>();
        StringBuilder name = new StringBuilder();

        if (isMbeanName) {
            //MBeanServerConnection format
            String[] parts = metricName.split(",");
            String[] typeParts = parts[0].split(EQUALS);

            // Without an equals sign in the first comma part there is no category, so the metric
            // is dropped.
            if (typeParts.length < 2) {
                return null;
            }
            String metricPartName = typeParts[1];
            if (skipCategories.contains(metricPartName.toLowerCase())) {
                return null;
            }
            name.append(appendCategory(metricPartName));

            String valuePart;
            if (parts.length > 1) {
                int indexOfName = parts[1].indexOf(EQUALS);
                // An equals sign after the first character marks a name part: its first five
                // characters are dropped before it is split on colons. Any other second part is
                // used whole as the value key.
                if (indexOfName > 0 && parts[1].length() >= 5) {
                    String[] valueParts = parts[1].substring(5).split(PART_SEPARATOR);
                    // Both a sub-name and a value key are needed, so a part with no colon drops
                    // the metric; colon parts beyond the second are ignored.
                    if (valueParts.length < 2) {
                        return null;
                    }
                    name.append(DOT).append(translate(valueParts[0]));
                    valuePart = translate(valueParts[1]);
                } else {
                    valuePart = parts[1];
                }
            } else {
                // With no second comma part, the single value is keyed as value.
                valuePart = "value";
            }
            values.add(Tuple.tuple(normalize(toCamelCase(valuePart)), value.toString()));
        } else {
            //JMX format
            String partialName = metricName;

            // The offset 15 is the length of java.lang:type=, so only the text after that prefix
            // is split; a name without the prefix is split from its start.
            if (metricName.contains("java.lang:type="))
                partialName = metricName.substring(metricName.indexOf("java.lang:type=") + 15);

            String[] valueParts = partialName.split(PART_SEPARATOR);
            if (valueParts.length < 2) {
                return null;
            }
            String metricNamePart = valueParts[0];

            if (skipCategories.contains(metricNamePart.toLowerCase())) {
                return null;
            }

            name.append(appendCategory(metricNamePart));
            // Only the first two colon parts are used; for Memory:HeapMemoryUsage the name becomes
            // jvm.Memory and the value key comes from HeapMemoryUsage.
            values.add(Tuple.tuple(normalize(toCamelCase(valueParts[1])), value.toString()));
        }
        // The assembled dotted name goes through toCamelCase and normalize, as the value keys do;
        // the tags are passed on as given.
        return MetricRecord.create(normalize(toCamelCase(name.toString())), tags, values);
    }

    /**
     * Known categories get their prefix plus the translated name, so PS Eden Space translates to
     * par eden space and becomes jvm.memory.par eden space. Unknown names come back untranslated,
     * in their original case.
     */
    private String appendCategory(String metricName) {
        String translatedName = translate(metricName);
        if (knownCategories.containsKey(translatedName.toLowerCase())) {
            return knownCategories.get(translatedName.toLowerCase()) + DOT + translatedName;
        }
        return metricName;
    }

    /**
     * The lookup ignores case, but a hit returns the table's text as written; a miss returns the
     * input unchanged.
     */
    private static String translate(String val) {
        String lv = val.toLowerCase();
        return translations.containsKey(lv) ? translations.get(lv) : val;
    }
}
