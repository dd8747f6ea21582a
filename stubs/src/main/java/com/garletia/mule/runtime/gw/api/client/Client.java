// Stand-in for the API gateway runtime (Mule 4): the client application a request was made by.
package com.garletia.mule.runtime.gw.api.client;

public class Client {

  private final String id;
  private final String name;

  public Client(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String id() {
    return id;
  }

  public String name() {
    return name;
  }
}
