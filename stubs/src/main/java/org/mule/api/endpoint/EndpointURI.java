// Stand-in for the Mule 3 runtime API: the address of an endpoint.
package org.mule.api.endpoint;

public interface EndpointURI {

  String getScheme();
}
