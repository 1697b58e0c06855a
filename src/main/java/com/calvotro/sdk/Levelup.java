package com.calvotro.sdk;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The merchant's LevelUp settings (merchant property levelUp), kept as the server sends them so they go back
 * unchanged when the properties are written.
 */
public class Levelup {

  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  @JsonAnySetter
  public void set(String name, Object value) {
    properties.put(name, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return properties;
  }
}
