/*
 * Makes sure the PushTopic named in the connector configuration exists, creating it only when
 * configuration allows. ensurePushTopic lists the existing topics through the inherited REST
 * client and keeps the first one that matchesName accepts. If none matches and creation is
 * enabled, it calls createPushTopic, which builds a SELECT query from the object's push-topic
 * fields, copies the notify flags and API version, and sends the topic. Every method casts the
 * inherited config to SalesforcePushTopicSourceConnectorConfig, so a client built with any other
 * config type throws ClassCastException.
 */
package io.confluent.salesforce.pushtopic.client;

import io.confluent.salesforce.common.AbstractSalesforceConnectorConfig;
import io.confluent.salesforce.common.SObjectHelper;
import io.confluent.salesforce.pushtopic.SalesforcePushTopicSourceConnectorConfig;
import io.confluent.salesforce.rest.SalesforceRestClientImpl;
import io.confluent.salesforce.rest.model.ApiVersion;
import io.confluent.salesforce.rest.model.PushTopic;
import io.confluent.salesforce.rest.model.SObjectDescriptor;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforcePushTopicRestClientImpl extends SalesforceRestClientImpl {

  static final Logger log = LoggerFactory.getLogger(SalesforcePushTopicRestClientImpl.class);

  public SalesforcePushTopicRestClientImpl(AbstractSalesforceConnectorConfig config) {
    // Request exceptions are not retried with this constructor.
    super(config, null, false);
  }

  public SalesforcePushTopicRestClientImpl(
      AbstractSalesforceConnectorConfig config,
      boolean retryRequestExceptions) {
    super(config, null, retryRequestExceptions);
  }

  protected PushTopic createPushTopic(String name, ApiVersion apiVersion, SObjectDescriptor objDescriptor) {

    SalesforcePushTopicSourceConnectorConfig pushTopicConfig =
            (SalesforcePushTopicSourceConnectorConfig) config;

    PushTopic pushTopic = new PushTopic();
    pushTopic.name(pushTopicConfig.salesForcePushTopicName);
    String fieldNames = SObjectHelper.pushTopicFieldNames(objDescriptor).stream()
            .collect(Collectors.joining(","));
    // For the fields Id and Name on the object Account, this gives SELECT Id,Name FROM Account.
    String query = String.format("SELECT %s FROM %s", fieldNames, objDescriptor.name());
    pushTopic.query(query);
    log.info("Setting query for {} to {}", pushTopic.name(), pushTopic.query());
    pushTopic.notifyForOperationCreate(pushTopicConfig.salesForcePushTopicNotifyCreate);
    pushTopic.notifyForOperationUpdate(pushTopicConfig.salesForcePushTopicNotifyUpdate);
    pushTopic.notifyForOperationDelete(pushTopicConfig.salesForcePushTopicNotifyDelete);
    pushTopic.notifyForOperationUndelete(pushTopicConfig.salesForcePushTopicNotifyUndelete);
    pushTopic.apiVersion(new BigDecimal(apiVersion.version()));
    log.info("Creating PushTopic {}", pushTopic.name());
    // Sends the topic to Salesforce, then returns the same object that was built here, with its
    // query and flags set.
    pushTopic(pushTopic);
    log.info("Created PushTopic {}: {}", pushTopic.name(), query);

    return pushTopic;
  }

  protected boolean matchesName(PushTopic pushTopic) {
    SalesforcePushTopicSourceConnectorConfig pushTopicConfig =
            (SalesforcePushTopicSourceConnectorConfig) config;
    // A null topic never matches, and the name comparison is case-sensitive.
    return pushTopic!=null && pushTopicConfig.salesForcePushTopicName.equals(pushTopic.name());
  }

  public PushTopic ensurePushTopic(ApiVersion apiVersion, SObjectDescriptor objDescriptor, String salesForceObject) {
    SalesforcePushTopicSourceConnectorConfig pushTopicConfig =
            (SalesforcePushTopicSourceConnectorConfig) config;
    List<PushTopic> pushTopics = pushTopics();
    // If several topics share the configured name, only the first one listed is used.
    PushTopic pushTopic = pushTopics.stream()
            .filter(this::matchesName)
            .findFirst()
            .orElse(null);
    if (pushTopic != null) return pushTopic;

    // When creation is disabled, a missing topic gives null instead of an exception.
    if (!pushTopicConfig.salesForcePushTopicCreate) {
      log.warn("PushTopic {} was not found and will not be created.",
              pushTopicConfig.salesForcePushTopicName);
      return null;
    }

    log.warn("PushTopic {} was not found and will be created.", pushTopicConfig.salesForcePushTopicName);
    return createPushTopic(
            pushTopicConfig.salesForcePushTopicName,
            apiVersion,
            objDescriptor
    );
  }
}
