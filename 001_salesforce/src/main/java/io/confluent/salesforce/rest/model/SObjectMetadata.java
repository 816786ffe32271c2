package io.confluent.salesforce.rest.model;

import com.google.api.client.util.Key;

/**
 * An object's entry in the global object list.
 */
public class SObjectMetadata {
  @Key
  private String name;

  public String name() {
    return name;
  }
}
