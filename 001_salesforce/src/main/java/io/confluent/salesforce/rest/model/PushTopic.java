/*
 * Maps a PushTopic record both ways: the query result parser fills it from Salesforce's
 * capitalized JSON keys, and JsonHttpContent writes the same keys when a PushTopic is created.
 */
package io.confluent.salesforce.rest.model;

import com.google.api.client.util.Key;

import java.math.BigDecimal;

/**
 * A PushTopic record: the query whose changes Salesforce streams on /topic/{Name}.
 */
public class PushTopic {
  @Key("Name")
  private String name;
  @Key("Query")
  private String query;
  /**
   * A BigDecimal, so it is written as a JSON number such as 62.0; it has a setter but no getter.
   */
  @Key("ApiVersion")
  private BigDecimal apiVersion;
  /**
   * Boxed, so each flag stays null rather than false until its setter runs.
   */
  @Key("NotifyForOperationCreate")
  private Boolean notifyForOperationCreate;
  @Key("NotifyForOperationUpdate")
  private Boolean notifyForOperationUpdate;
  @Key("NotifyForOperationDelete")
  private Boolean notifyForOperationDelete;
  @Key("NotifyForOperationUndelete")
  private Boolean notifyForOperationUndelete;

  public String name() {
    return name;
  }

  public void name(String name) {
    this.name = name;
  }

  public String query() {
    return query;
  }

  public void query(String query) {
    this.query = query;
  }

  public void apiVersion(BigDecimal apiVersion) {
    this.apiVersion = apiVersion;
  }

  public void notifyForOperationCreate(boolean notify) {
    this.notifyForOperationCreate = notify;
  }

  public void notifyForOperationUpdate(boolean notify) {
    this.notifyForOperationUpdate = notify;
  }

  public void notifyForOperationDelete(boolean notify) {
    this.notifyForOperationDelete = notify;
  }

  public void notifyForOperationUndelete(boolean notify) {
    this.notifyForOperationUndelete = notify;
  }
}
