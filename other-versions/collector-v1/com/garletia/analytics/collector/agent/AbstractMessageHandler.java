/*
 * Gives message handlers an on/off switch that only counts while the shared collector
 * configuration is running, plus a helper that builds identity tags. The post-configure hook
 * creates the switch from the configured enabled value. Both enable and isEnabled read that
 * switch, so the hook must run before either is called.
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
 * Abstract base class for all handlers
 */
public abstract class AbstractMessageHandler implements Switcher {

    @Configurable("true")
    protected boolean enabled;

    private OnOffSwitch enabledSwitch;
    
    @Inject
    protected Configuration configuration;
    
    @Inject
    protected MetricLogWriter output;    
    
    @Override
    public void enable(boolean state) throws AgentEnableOperationException {
        enabledSwitch.switchTo(state);
    }
    
    @PostConfigure
    public void postConfigurable() {
        // The switch is built only when none exists yet, so a repeated post-configure call keeps
        // its current state instead of resetting it to the configured value.
        if (enabledSwitch == null){
            this.enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
        }
    }    

    @Override
    public boolean isEnabled() {
        // Both checks must pass. A handler that is switched on stays inactive until the collector
        // marks the configuration as running.
        return enabledSwitch.isEnabled() && this.configuration.isRunning();
    }

    /**
     * Create base tags with org_id, env_id, cluster_id, worker_id and, if set, server_id
     * 
     * @return List of tags
     */
    List<Tuple<String, String>> createBaseTags() {
        List<Tuple<String, String>> tags = new ArrayList<>();
        
        tags.add(Tuple.tuple("org_id", configuration.getOrgId()));
        tags.add(Tuple.tuple("env_id", configuration.getEnvId()));
        tags.add(Tuple.tuple("cluster_id", configuration.getClusterId()));
        tags.add(Tuple.tuple("worker_id", configuration.getRuntimeId()));

        // The four ids above are added even when null. server_id is added only when it is
        // non-null, which gives four tags instead of five.
        String serverId = configuration.getServerId();
        if (serverId != null) {
            tags.add(Tuple.tuple("server_id", serverId));
        }

        return tags;
    }
}
