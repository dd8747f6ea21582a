/*
 * Supplies endpoint templates cut from the names of flows listed in the context statistics, taking
 * names ending in "api-config" and returning the text between the first and last colon. Each get
 * call rescans the statistics and builds a new list.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.management.stats.FlowConstructStatistics;

public class RamlBasedEndpointTemplateSupplier implements Supplier<List<String>> {

    private static String APIKIT_FLOW_SUFFIX = "api-config";
    private MuleContext muleContext;

    public RamlBasedEndpointTemplateSupplier(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public List<String> get() {
        // Extract endpointTemplate from flows defined in Raml file
        List<String> result = new ArrayList<>();
        for (FlowConstructStatistics flowStats : muleContext.getStatistics().getServiceStatistics()) {
            String flowName = flowStats.getName();
            // Look for flows defined by mule raml module. e.g. <name>:<template>:<api-config>
            if (flowName.endsWith(APIKIT_FLOW_SUFFIX)) {
                int firstColonPos = flowName.indexOf(":");
                int lastColonPos = flowName.lastIndexOf(":");
                // "get:/users/{id}:api-config" gives "/users/{id}"; names with one colon or a
                // leading colon are skipped, and inner colons stay in the template.
                if (firstColonPos > 0 && lastColonPos > 0 && firstColonPos != lastColonPos) {
                    String template = flowName.substring(firstColonPos + 1, lastColonPos);
                    result.add(template);
                }
            }
        }
        return result;
    }
}
