// Stand-in for the API gateway runtime (Mule 4): a listener of the APIs the gateway deploys.
package com.garletia.mule.runtime.gw.deployment.api;

import com.garletia.mule.runtime.gw.model.Api;

public interface ApiDeploymentListener {

  default void onApiDeploymentSuccess(Api api) {
  }
}
