/*
 * Declares the push-topic connector's settings on top of the shared Salesforce source settings and
 * exposes them as public final fields. conf() extends the base ConfigDef with the object name,
 * topic name and five boolean flags, all in one group, and then adds the license keys. The
 * constructor passes that same definition to the superclass, so values are parsed and checked
 * before the typed getters copy them into fields. main prints the full definition as
 * reStructuredText.
 */
package io.confluent.salesforce.pushtopic;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.salesforce.common.AbstractSalesforceSourceConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class SalesforcePushTopicSourceConnectorConfig extends AbstractSalesforceSourceConnectorConfig {

  public static final String SALESFORCE_PUSH_TOPIC_NAME_CONF = "salesforce.push.topic.name";
  public static final String SALESFORCE_PUSH_TOPIC_CREATE_CONF = "salesforce.push.topic.create";
  public static final String SALESFORCE_PUSH_TOPIC_NOTIFY_CREATE_CONF = "salesforce.push.topic.notify.create";
  public static final String SALESFORCE_PUSH_TOPIC_NOTIFY_UPDATE_CONF = "salesforce.push.topic.notify.update";
  public static final String SALESFORCE_PUSH_TOPIC_NOTIFY_DELETE_CONF = "salesforce.push.topic.notify.delete";
  public static final String SALESFORCE_PUSH_TOPIC_NOTIFY_UNDELETE_CONF = "salesforce.push.topic.notify.undelete";
  public static final String SALESFORCE_OBJECT_CONF = "salesforce.object";

  /**
   * The double backticks are reStructuredText literal markup, which appears in the output that
   * main prints through toEnrichedRst.
   */
  static final String SALESFORCE_PUSH_TOPIC_NAME_DOC =
      "The Salesforce topic to subscribe to. If ``"
          + SALESFORCE_PUSH_TOPIC_CREATE_CONF
          + "`` is set to true, a PushTopic with this name will be created.";

  static final String SALESFORCE_PUSH_TOPIC_CREATE_DOC =
      "Flag to determine if the PushTopic should be created if it does not exist.";

  static final String SALESFORCE_PUSH_TOPIC_NOTIFY_CREATE_DOC =
      "Flag to determine if the PushTopic should respond to creates.";

  static final String SALESFORCE_PUSH_TOPIC_NOTIFY_UPDATE_DOC =
      "Flag to determine if the PushTopic should respond to updates.";

  static final String SALESFORCE_PUSH_TOPIC_NOTIFY_DELETE_DOC =
      "Flag to determine if the PushTopic should respond to deletes.";

  static final String SALESFORCE_PUSH_TOPIC_NOTIFY_UNDELETE_DOC =
      "Flag to determine if the PushTopic should respond to undeletes.";

  static final String SALESFORCE_OBJECT_DOC =
      "The Salesforce object to create a topic for.";

  /**
   * Fields are final and set only in the constructor, so an instance does not change after it is
   * built.
   */
  public final String salesForcePushTopicName;
  public final boolean salesForcePushTopicCreate;
  public final String salesForceObject;
  public final boolean salesForcePushTopicNotifyCreate;
  public final boolean salesForcePushTopicNotifyUpdate;
  public final boolean salesForcePushTopicNotifyDelete;
  public final boolean salesForcePushTopicNotifyUndelete;

  public SalesforcePushTopicSourceConnectorConfig(Map<String, ?> parsedConfig) {
    // A new ConfigDef is built for every instance; the superclass parses parsedConfig against it
    // before the getters below run.
    super(conf(), parsedConfig);

    // The getters read the values the superclass already parsed; getBoolean returns the configured
    // value or the default of true for the flags.
    this.salesForcePushTopicName = this.getString(SALESFORCE_PUSH_TOPIC_NAME_CONF);
    this.salesForcePushTopicCreate = this.getBoolean(SALESFORCE_PUSH_TOPIC_CREATE_CONF);
    this.salesForceObject = this.getString(SALESFORCE_OBJECT_CONF);
    this.salesForcePushTopicNotifyCreate = this.getBoolean(SALESFORCE_PUSH_TOPIC_NOTIFY_CREATE_CONF);
    this.salesForcePushTopicNotifyUpdate = this.getBoolean(SALESFORCE_PUSH_TOPIC_NOTIFY_UPDATE_CONF);
    this.salesForcePushTopicNotifyDelete = this.getBoolean(SALESFORCE_PUSH_TOPIC_NOTIFY_DELETE_CONF);
    this.salesForcePushTopicNotifyUndelete = this.getBoolean(SALESFORCE_PUSH_TOPIC_NOTIFY_UNDELETE_CONF);
  }

  /**
   * Every key added in conf() is put in this group, so they appear together in the generated
   * documentation.
   */
  public static final String GROUP_STREAMING = "Salesforce Streaming";

  public static ConfigDef conf() {

    // define returns the same ConfigDef, which lets the calls chain; Kafka's ConfigDef rejects a
    // second definition of a name, so these keys must not reuse names the base config already
    // defines.
    ConfigDef configDef = AbstractSalesforceSourceConnectorConfig.conf()
        .define(ConfigKeyBuilder.of(SALESFORCE_OBJECT_CONF, ConfigDef.Type.STRING)
            .documentation(SALESFORCE_OBJECT_DOC)
            .importance(ConfigDef.Importance.HIGH)
            .internalConfig(false)
            .group(GROUP_STREAMING)
            .build()
        )
        .define(ConfigKeyBuilder.of(SALESFORCE_PUSH_TOPIC_NAME_CONF, ConfigDef.Type.STRING)
            .documentation(SALESFORCE_PUSH_TOPIC_NAME_DOC)
            .importance(ConfigDef.Importance.HIGH)
            .internalConfig(false)
            .group(GROUP_STREAMING)
            .build()
        )
        .define(ConfigKeyBuilder.of(SALESFORCE_PUSH_TOPIC_CREATE_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(SALESFORCE_PUSH_TOPIC_CREATE_DOC)
            .importance(ConfigDef.Importance.LOW)
            .internalConfig(false)
            .defaultValue(true)
            .group(GROUP_STREAMING)
            .build()
        )
        .define(ConfigKeyBuilder.of(SALESFORCE_PUSH_TOPIC_NOTIFY_CREATE_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(SALESFORCE_PUSH_TOPIC_NOTIFY_CREATE_DOC)
            .importance(ConfigDef.Importance.LOW)
            .internalConfig(false)
            .defaultValue(true)
            .group(GROUP_STREAMING)
            .build()
        )
        .define(ConfigKeyBuilder.of(SALESFORCE_PUSH_TOPIC_NOTIFY_UPDATE_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(SALESFORCE_PUSH_TOPIC_NOTIFY_UPDATE_DOC)
            .importance(ConfigDef.Importance.LOW)
            .internalConfig(false)
            .defaultValue(true)
            .group(GROUP_STREAMING)
            .build()
        )
        .define(ConfigKeyBuilder.of(SALESFORCE_PUSH_TOPIC_NOTIFY_DELETE_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(SALESFORCE_PUSH_TOPIC_NOTIFY_DELETE_DOC)
            .importance(ConfigDef.Importance.LOW)
            .internalConfig(false)
            .defaultValue(true)
            .group(GROUP_STREAMING)
            .build()
        )
        .define(ConfigKeyBuilder.of(SALESFORCE_PUSH_TOPIC_NOTIFY_UNDELETE_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(SALESFORCE_PUSH_TOPIC_NOTIFY_UNDELETE_DOC)
            .importance(ConfigDef.Importance.LOW)
            .internalConfig(false)
            .defaultValue(true)
            .group(GROUP_STREAMING)
            .build()
        );

    // License keys are added last, so they come after the connector's own keys.
    return LicenseConfigUtil.addToConfigDef(configDef);
  }

  /**
   * Writes the enriched reStructuredText documentation for every key, including base and license
   * keys, to standard output.
   */
  public static void main(String[] args) {
    System.out.println(conf().toEnrichedRst());
  }
}
