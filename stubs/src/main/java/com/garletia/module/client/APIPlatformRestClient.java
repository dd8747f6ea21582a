// Stand-in for the API gateway runtime (Mule 3): the client of the API platform. This stand-in knows the APIs of the sources it is
// told about, records the analytics events it is posted, and fails posts while the platform is
// set unreachable.
package com.garletia.module.client;

import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class APIPlatformRestClient {

  private final String orgId;
  private final Map<URI, ApiRef> apis = new ConcurrentHashMap<>();
  private final List<List<HttpEvent>> posted = new CopyOnWriteArrayList<>();
  private volatile boolean reachable = true;

  public APIPlatformRestClient(String orgId) {
    this.orgId = orgId;
  }

  public String getOrgId() {
    return orgId;
  }

  /** What the platform knows: the API a source URI belongs to. */
  public void addApi(URI sourceUri, ApiRef api) {
    apis.put(sourceUri, api);
  }

  public ApiRef getApiRef(GatewayMessageSource source) {
    return apis.get(source.getSourceURI());
  }

  public void setReachable(boolean reachable) {
    this.reachable = reachable;
  }

  public void postHttpEvents(List<HttpEvent> events) {
    if (!reachable) {
      throw new IllegalStateException("the API platform is unreachable");
    }
    posted.add(List.copyOf(events));
  }

  /** Each batch posted, in order. */
  public List<List<HttpEvent>> getPostedEvents() {
    return posted;
  }
}
