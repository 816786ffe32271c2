/*
 * Holds the parts of a describe answer that the connectors read, filled by the JSON parser through
 * the @Key names. Field.type holds Salesforce's type text, which SObjectHelper maps to schemas.
 */
package io.confluent.salesforce.rest.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * An object's describe result: its fields and what the user may do with it.
 */
public class SObjectDescriptor {
  @Key
  private String name;
  @Key
  private List<Field> fields;
  @Key
  private boolean createable;
  @Key
  private boolean updateable;
  @Key
  private boolean deletable;

  public String name() {
    return name;
  }

  public List<Field> fields() {
    return fields;
  }

  public boolean createable() {
    return createable;
  }

  public boolean updateable() {
    return updateable;
  }

  public boolean deletable() {
    return deletable;
  }

  /**
   * One entry of the describe's fields array; its createable and updateable flags apply to the
   * field, separate from the object's own flags.
   */
  public static class Field {
    @Key
    private String name;
    @Key
    private String type;
    @Key
    private boolean createable;
    @Key
    private boolean updateable;

    public String name() {
      return name;
    }

    public String type() {
      return type;
    }

    public boolean createable() {
      return createable;
    }

    public boolean updateable() {
      return updateable;
    }
  }
}
