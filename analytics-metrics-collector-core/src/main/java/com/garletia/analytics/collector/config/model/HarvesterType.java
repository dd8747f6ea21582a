/*
 * Enumerates harvester kinds, each holding a name string given at construction.
 */
package com.garletia.analytics.collector.config.model;

public enum HarvesterType {

  FILEBEAT("Filebeat");

  private String name;

  HarvesterType(String name) {
    this.name = name;
  }

}
