// Stand-in for the API platform client (Mule 3 gateway): what the gateway did with a request.
package com.garletia.module.client.model;

public enum RequestDisposition {
  PROCESSED,
  BLOCKED
}
