/*
 * Registers the collector agent's Guice bindings: three message handlers, each keyed by the
 * payload type it accepts (grouped application metrics, a list of JMX metrics, HTTP events), plus
 * the agent service, through helpers inherited from BaseModuleProvider.
 */
package com.garletia.analytics.collector.agent;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.module.client.model.HttpEvent;

import java.util.ArrayList;

public class ModuleProvider extends BaseModuleProvider {

    /**
     * TypeLiteral subclasses keep the generic type arguments that erasure would lose. This lets
     * each handler bind under its own parameterised InternalMessageHandler type.
     */
    protected void configureModule(Binder binder) {
        bindInternalHandler(binder, AppStatsHandler.class, new TypeLiteral<InternalMessageHandler<GroupedApplicationsMetrics>>() {
        });
        // Guice matches generic keys exactly, so injection points must request
        // InternalMessageHandler<ArrayList<Metric>>; asking for List<Metric> would not find this
        // binding.
        bindInternalHandler(binder, JMXMetricHandler.class, new TypeLiteral<InternalMessageHandler<ArrayList<Metric>>>() {
        });
        bindInternalHandler(binder, ApiGatewayHttpEventHandler.class, new TypeLiteral<InternalMessageHandler<HttpEvent>>() {
        });
        bindConcreteService(binder, CollectorAgentService.class);
    }
}
