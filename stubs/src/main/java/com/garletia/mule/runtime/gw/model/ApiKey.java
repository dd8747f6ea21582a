// Stand-in for the API gateway runtime (Mule 4): the key of an API the gateway manages.
package com.garletia.mule.runtime.gw.model;

public class ApiKey {

  private final Long id;

  public ApiKey(Long id) {
    this.id = id;
  }

  public Long id() {
    return id;
  }

  @Override
  public String toString() {
    return String.valueOf(id);
  }
}
