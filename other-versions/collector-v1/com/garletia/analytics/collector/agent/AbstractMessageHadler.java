/*
 * Base for handlers that turn agent messages into metric log lines. Injected configuration
 * supplies the shared tags and the global disable flag, the injected writer takes the output, and
 * an on/off switch holds the runtime state. The switch is built in postConfigurable, so enable and
 * isEnabled depend on that having run first.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.OnOffSwitch;
import com.garletia.agent.services.Switcher;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * This is the base class for agent message handlers.
 */
public abstract class AbstractMessageHadler implements Switcher
{
    @Configurable("true")
    protected boolean enabled;

    protected OnOffSwitch enabledSwitch;

    @Inject
    protected Configuration configuration;

    @Inject
    protected MetricLogWriter output;

    public void enable(boolean state) throws AgentEnableOperationException
    {
        this.enabledSwitch.switchTo(state);
    }

    @PostConfigure
    public void postConfigurable()
    {
        if (this.enabledSwitch == null)
        {
            // A default switch, seeded from the configured enabled flag, is created only when none
            // was set earlier, so a switch supplied before configuration is kept.
            this.enabledSwitch = OnOffSwitch.newNullSwitch(this.enabled);
        }
    }

    public boolean isEnabled()
    {
        // Both conditions must hold: a switched-on handler still reports disabled while the whole
        // collector configuration is disabled.
        return enabledSwitch.isEnabled() && !configuration.isDisabled();
    }

    /**
     * A new mutable list is built on each call, so callers can append their own tags without
     * affecting anyone else. The four identity tags always come in this order.
     */
    protected List<Tuple<String, String>> createBaseTags() {
        ArrayList<Tuple<String, String>> tags = new ArrayList<>();
        tags.add(Tuple.tuple("org_id", configuration.getOrgId()));
        tags.add(Tuple.tuple("env_id", configuration.getEnvId()));
        tags.add(Tuple.tuple("cluster_id", configuration.getClusterId()));
        tags.add(Tuple.tuple("worker_id", configuration.getRuntimeId()));
        return tags;
    }
}
