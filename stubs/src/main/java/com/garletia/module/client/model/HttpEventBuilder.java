// Stand-in for the API platform client (Mule 3 gateway): builds the analytics event of a request as it starts.
package com.garletia.module.client.model;

public class HttpEventBuilder {

  private final HttpEvent event = new HttpEvent();

  public static HttpEventBuilder create() {
    return new HttpEventBuilder();
  }

  public HttpEventBuilder setUserAgent(String userAgent) {
    event.userAgent = userAgent;
    return this;
  }

  public HttpEventBuilder setApiId(Long apiId) {
    event.apiId = apiId;
    return this;
  }

  public HttpEventBuilder setApiVersionId(Long apiVersionId) {
    event.apiVersionId = apiVersionId;
    return this;
  }

  public HttpEventBuilder setOrgId(String orgId) {
    event.orgId = orgId;
    return this;
  }

  public HttpEventBuilder setReceivedTs(String receivedTs) {
    event.receivedTs = receivedTs;
    return this;
  }

  public HttpEventBuilder setRequestBytes(int requestBytes) {
    event.requestBytes = requestBytes;
    return this;
  }

  public HttpEventBuilder setPath(String path) {
    event.path = path;
    return this;
  }

  public HttpEventBuilder setVerb(String verb) {
    event.verb = verb;
    return this;
  }

  public HttpEventBuilder setApiName(String apiName) {
    event.apiName = apiName;
    return this;
  }

  public HttpEventBuilder setApiVersion(String apiVersion) {
    event.apiVersion = apiVersion;
    return this;
  }

  public HttpEventBuilder setEventId(String eventId) {
    event.eventId = eventId;
    return this;
  }

  public HttpEventBuilder setClientIp(String clientIp) {
    event.clientIp = clientIp;
    return this;
  }

  public HttpEvent build() {
    return event;
  }
}
