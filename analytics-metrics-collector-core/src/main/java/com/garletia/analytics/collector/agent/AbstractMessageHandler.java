/*
 * Base for the collector's message handlers: it holds the injected configuration and log writers,
 * an on/off switch built from the configurable enabled flag, and a helper for the tags shared by
 * every record. The switch exists only after postConfigurable, so enable calls made before then do
 * nothing and isEnabled reports false.
 */
package com.garletia.analytics.collector.agent;

import static com.garletia.analytics.collector.util.Tuple.tuple;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.OnOffSwitch;
import com.garletia.agent.services.Switcher;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public abstract class AbstractMessageHandler implements Switcher {

  @Configurable("true")
  protected boolean enabled;

  @Nullable
  private OnOffSwitch enabledSwitch;

  @Inject
  protected Configuration configuration;

  @Inject
  protected MetricLogWriter output;

  @Inject
  protected MetricV2LogWriter v2LogWriter;

  @Override
  public void enable(boolean enable) throws AgentEnableOperationException {
    if (enabledSwitch != null)
      enabledSwitch.switchTo(enable);
  }

  @PostConfigure
  public void postConfigurable() {
    // Builds a switch only when none exists, so a later call keeps the state set through enable.
    if (enabledSwitch == null)
      enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
  }

  public boolean isEnabled() {
    // Also false whenever the configuration reports it is not running, whatever the switch says.
    return enabledSwitch != null && enabledSwitch.isEnabled() && configuration.isRunning();
  }

  /**
   * Returns a new mutable list in fixed order, skipping unset values, so callers can append their
   * own tags; with only orgId and serverId set it yields org_id then server_id. The runtime id
   * goes under the key worker_id.
   */
  List<Tuple<String,String>> createBaseTags(){
    List<Tuple<String,String>> tags = new ArrayList<Tuple<String,String>>();

    String orgId = configuration.getOrgId();
    if (orgId != null) {
      tags.add(tuple("org_id", orgId));
    }

    String envId = configuration.getEnvId();
    if (envId != null) {
      tags.add(tuple("env_id", envId));
    }

    String clusterId = configuration.getClusterId();
    if (clusterId != null) {
      tags.add(tuple("cluster_id", clusterId));
    }

    String runtimeId = configuration.getRuntimeId();
    if (runtimeId != null) {
      tags.add(tuple("worker_id", runtimeId));
    }

    String serverId = configuration.getServerId();
    if (serverId != null) {
      tags.add(tuple("server_id", serverId));
    }

    return tags;
  }
}
