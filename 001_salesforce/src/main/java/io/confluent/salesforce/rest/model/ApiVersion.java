package io.confluent.salesforce.rest.model;

import com.google.api.client.util.Key;

/**
 * An entry of the REST API's version list.
 */
public class ApiVersion {
  @Key
  private String version;

  public String version() {
    return version;
  }

  public void version(String version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return version;
  }
}
