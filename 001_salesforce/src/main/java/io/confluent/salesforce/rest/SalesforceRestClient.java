package io.confluent.salesforce.rest;

import io.confluent.salesforce.rest.model.ApiVersion;
import io.confluent.salesforce.rest.model.PushTopic;
import io.confluent.salesforce.rest.model.SObjectDescriptor;
import io.confluent.salesforce.rest.model.SObjectMetadata;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The calls that the connectors make to Salesforce's REST API. Every failure is thrown as a
 * ConnectException carrying Salesforce's error text.
 */
public interface SalesforceRestClient {

  /**
   * Logs in; later calls use the session's access token and instance URL.
   */
  void authenticate();

  String accessToken();

  String instanceUrl();

  /**
   * The API versions that the instance offers, newest first.
   */
  List<ApiVersion> apiVersions();

  void apiVersion(ApiVersion apiVersion);

  /**
   * Uses the given API version, or the newest one when it is null, and returns it.
   */
  default ApiVersion apiVersion(String version) {
    ApiVersion apiVersion = new ApiVersion();
    apiVersion.version(version);
    if (version == null) {
      apiVersion = apiVersions().get(0);
    }
    apiVersion(apiVersion);
    return apiVersion;
  }

  /**
   * The object's entry in the object list and its describe result; either is null when the object
   * is unknown.
   */
  Pair<SObjectMetadata, SObjectDescriptor> getSFObjectInfo(String name);

  List<PushTopic> pushTopics();

  void pushTopic(PushTopic pushTopic);

  void insertSObject(String type, Map<String, Object> body);

  void updateSObject(String type, String id, Map<String, Object> body);

  void upsertSObject(String type, String idField, String idValue, Map<String, Object> body);

  void deleteSObject(String type, String id);

  void deleteSObjectExternalId(String type, String idField, String idValue);
}
