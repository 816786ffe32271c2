/*
 * Adds the destination Kafka topic, in a group of its own, to the shared connection settings, and
 * reads it once when the config is built.
 */
package io.confluent.salesforce.common;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Settings of a Salesforce source connector: the connection settings and the Kafka topic that
 * the records are written to.
 */
public class AbstractSalesforceSourceConnectorConfig extends AbstractSalesforceConnectorConfig {

  public static final String KAFKA_TOPIC_CONF = "kafka.topic";
  static final String KAFKA_TOPIC_DOC = "The Kafka topic to write the Salesforce data to.";

  public final String kafkaTopic;

  public AbstractSalesforceSourceConnectorConfig(ConfigDef configDef, Map<String, ?> parsedConfig) {
    super(configDef, parsedConfig);
    // The ConfigDef passed in must define this key, as conf() here does; AbstractConfig throws for
    // a key it does not define.
    this.kafkaTopic = this.getString(KAFKA_TOPIC_CONF);
  }

  public static ConfigDef conf() {
    return AbstractSalesforceConnectorConfig.conf()
        .define(ConfigKeyBuilder.of(KAFKA_TOPIC_CONF, ConfigDef.Type.STRING)
            .documentation(KAFKA_TOPIC_DOC)
            .importance(ConfigDef.Importance.HIGH)
            .internalConfig(false)
            .group("Kafka")
            .build()
        );
  }
}
