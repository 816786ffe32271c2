/*
 * Provides the PushTopic-specific hooks for the shared Salesforce source task. It builds its own
 * config type from the task settings, names the streaming channel and the object to describe from
 * that config, and creates a message listener whose converter uses key and value schemas derived
 * from the object's descriptor. The remaining overrides only delegate to the base class.
 */
package io.confluent.salesforce.pushtopic;

import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordConcurrentLinkedDeque;
import com.google.api.client.http.GenericUrl;

import io.confluent.salesforce.common.AbstractSalesforceSourceConnectorConfig;
import io.confluent.salesforce.common.AbstractSalesforceSourceTask;
import io.confluent.salesforce.common.SObjectHelper;
import io.confluent.salesforce.common.TopicChannelMessageListener;
import io.confluent.salesforce.rest.SalesforceRestClient;
import io.confluent.salesforce.rest.model.SObjectDescriptor;
import io.confluent.salesforce.util.ConditionalCounter;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.cometd.client.BayeuxClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforcePushTopicSourceTask extends AbstractSalesforceSourceTask {
  static final Logger log = LoggerFactory.getLogger(SalesforcePushTopicSourceTask.class);

  Schema keySchema;
  Schema valueSchema;

  @Override
  protected AbstractSalesforceSourceConnectorConfig createConfig(Map<String, String> config) {
    return new SalesforcePushTopicSourceConnectorConfig(config);
  }

  @Override
  protected SalesforcePushTopicSourceConnectorConfig config() {
    // The cast requires that the base field holds this config type, which is the case when it
    // comes from createConfig or setConfig; any other type throws ClassCastException.
    return (SalesforcePushTopicSourceConnectorConfig) this.config;
  }

  protected void setConfig(SalesforcePushTopicSourceConnectorConfig config) {
    super.config = config;
  }

  @Override
  protected String getSalesforceChannel() {
    // For example, the push topic name AccountUpdates gives the channel /topic/AccountUpdates.
    return String.format("/topic/%s", config().salesForcePushTopicName);
  }

  @Override
  protected String getSalesforceObjectToDescribe() {
    return config().salesForceObject;
  }

  @Override
  protected TopicChannelMessageListener createTopicChannelMessageListener(
      SourceRecordConcurrentLinkedDeque messageQueue,
      SObjectDescriptor
      objectDescriptor) {
    // The schemas are rebuilt from the descriptor on every call and kept in package-private
    // fields, and the converter below receives the same instances.
    this.keySchema = SObjectHelper.keySchema(objectDescriptor);
    this.valueSchema = SObjectHelper.valueSchema(objectDescriptor);

    return new TopicChannelMessageListener(
        this.getSalesforceChannel(),
        messageQueue,
        new PushTopicConverter(this.keySchema, this.valueSchema, config()),
        ConditionalCounter.logarithmicUntil(1_000L)
    );
  }

  /**
   * Returns the bare topic name, while getSalesforceChannel returns it with the /topic/ prefix.
   */
  @Override
  protected String getSalesforceChannelName() {
    return config().salesForcePushTopicName;
  }

  /**
   * Package-private setter for the base class's streamingUrl field.
   */
  void streamingUrl(GenericUrl streamingUrl) {
    this.streamingUrl = streamingUrl;
  }

  /**
   * This override and the two below only call the superclass.
   */
  @Override
  protected BayeuxClient createClient() {
    return super.createClient();
  }

  @Override
  protected SalesforceRestClient createSalesforceRestClient() {
    return super.createSalesforceRestClient();
  }

  @Override
  protected SourceRecordConcurrentLinkedDeque messageQueue() {
    return super.messageQueue();
  }
}
