/*
 * Gateway handler for HttpEvent messages. wrap hands the base class an HttpEventDelegateImpl,
 * whose getters read the HttpEvent on each call and convert ids, dispositions and policy details
 * into the strings and enums the transformer expects. As a named singleton, one handler instance
 * and so one pipeline field serves all events.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.client.model.PolicyViolation;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

@Named("mule.agent.analytics.gw_http_events")
@Singleton
public class ApiGatewayHttpEventHandler extends AbstractApiGatewayHttpEventHandler<HttpEvent> {

  private static class HttpEventDelegateImpl implements HttpEventDelegate {
    private HttpEvent delegate;

    private HttpEventDelegateImpl(HttpEvent delegate) {
      this.delegate = delegate;
    }

    @Override
    public String toString() {
      // Delegated so the base class's parse-error log shows the HttpEvent's own text.
      return delegate.toString();
    }

    @Nullable
    @Override
    public RequestDisposition getRequestDisposition() {
      // A null disposition, or one outside the map's two keys, yields null, which makes the
      // transformer skip both the disposition dimension and the BLOCKED-level filter.
      return requestDispositionMap.get(delegate.getRequestDisposition());
    }

    @Override
    public int getStatusCode() {
      return delegate.getStatusCode();
    }

    @Override
    public int getRequestBytes() {
      return delegate.getRequestBytes();
    }

    @Override
    public int getResponseBytes() {
      return delegate.getResponseBytes();
    }

    @Override
    public String getClientId() {
      return delegate.getClientId();
    }

    @Override
    public String getClientApp() {
      // The client app is taken from the event's application name.
      return delegate.getApplicationName();
    }

    @Override
    public String getClientIp() {
      return delegate.getClientIp();
    }

    @Override
    public String getVerb() {
      return delegate.getVerb();
    }

    @Override
    public String getPath() {
      return delegate.getPath();
    }

    @Override
    public String getUserAgent() {
      return delegate.getUserAgent();
    }

    @Override
    public String getApiId() {
      // Objects.toString with a null default keeps a missing id as null rather than the text
      // "null"; a present id becomes its string form.
      return Objects.toString(delegate.getApiId(), null);
    }

    @Override
    public String getApiName() {
      return delegate.getApiName();
    }

    @Override
    public String getApiVersion() {
      return delegate.getApiVersion();
    }

    @Nullable
    @Override
    public String getApiVersionId() {
      return Objects.toString(delegate.getApiVersionId(), null);
    }

    @Nullable
    @Override
    public String getApiInstanceLabel() {
      // HttpEvent supplies no instance label here, so the api_instance_label dimension always gets
      // null.
      return null;
    }

    @Nullable
    @Override
    public String getPolicyId() {
      // Without a policy violation all three policy getters return null.
      PolicyViolation pv = delegate.getPolicyViolation();
      return pv != null ? Objects.toString(pv.getPolicyId(), null) : null;
    }

    @Nullable
    @Override
    public String getPolicyName() {
      PolicyViolation pv = delegate.getPolicyViolation();
      return pv != null ? pv.getPolicyName() : null;
    }

    @Nullable
    @Override
    public String getPolicyOutcome() {
      PolicyViolation pv = delegate.getPolicyViolation();
      return pv != null ? Objects.toString(pv.getOutcome(), null) : null;
    }

    @Override
    public String getReceivedTs() {
      return delegate.getReceivedTs();
    }

    @Override
    public String getRepliedTs() {
      return delegate.getRepliedTs();
    }

    /**
     * Maps the module's disposition enum to the delegate's own; the map is immutable, so every
     * instance can share it.
     */
    private static ImmutableMap<com.garletia.module.client.model.RequestDisposition, RequestDisposition> requestDispositionMap =
        Maps.immutableEnumMap(ImmutableMap.of(com.garletia.module.client.model.RequestDisposition.PROCESSED, RequestDisposition.PROCESSED,
                                              com.garletia.module.client.model.RequestDisposition.BLOCKED, RequestDisposition.BLOCKED));
  }

  @Override
  protected HttpEventDelegate wrap(HttpEvent target) {
    return new HttpEventDelegateImpl(target);
  }
}
