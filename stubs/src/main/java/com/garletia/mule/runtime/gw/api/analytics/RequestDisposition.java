// Stand-in for the API gateway runtime (Mule 4): what the gateway did with a request.
package com.garletia.mule.runtime.gw.api.analytics;

public enum RequestDisposition {
  PROCESSED,
  BLOCKED
}
