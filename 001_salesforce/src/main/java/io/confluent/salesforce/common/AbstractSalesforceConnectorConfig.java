/*
 * Defines the connection keys that every Salesforce connector shares and reads them back. conf()
 * returns a fresh ConfigDef on each call, so subclass configs can add their own keys before
 * passing it to the constructor. key() gives every entry high importance and the connection group,
 * and the entries that need LOW importance override it.
 */
package io.confluent.salesforce.common;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Connection settings shared by the source and sink connectors: where to log in, the OAuth 2.0
 * username-password credentials, the API version and the retry budget.
 */
public class AbstractSalesforceConnectorConfig extends AbstractConfig {

  public static final String SALESFORCE_INSTANCE_CONF = "salesforce.instance";
  public static final String SALESFORCE_USERNAME_CONF = "salesforce.username";
  public static final String SALESFORCE_PASSWORD_CONF = "salesforce.password";
  public static final String SALESFORCE_PASSWORD_TOKEN_CONF = "salesforce.password.token";
  public static final String SALESFORCE_CONSUMER_KEY_CONF = "salesforce.consumer.key";
  public static final String SALESFORCE_CONSUMER_SECRET_CONF = "salesforce.consumer.secret";
  public static final String SALESFORCE_VERSION_CONF = "salesforce.version";
  /**
   * Read by SalesforceRestClientImpl as the total time budget of its exponential-jitter retries of
   * I/O errors, 30 000 ms by default; error statuses that Salesforce answers with are not retried.
   */
  public static final String REQUEST_MAX_RETRIES_TIME_MS_CONF = "request.max.retries.time.ms";

  public static final String GROUP_CONNECTION = "Salesforce Connection";

  public AbstractSalesforceConnectorConfig(ConfigDef configDef, Map<String, ?> parsedConfig) {
    super(configDef, parsedConfig);
  }

  /**
   * The configured login URL, used only for the token request; later REST calls use the instance
   * URL that the login answer returns.
   */
  public String instanceUrl() {
    return getString(SALESFORCE_INSTANCE_CONF);
  }

  /**
   * The token defaults to an empty string, so password plus token is just the password when no
   * token is set; a null version lets the REST client pick the newest version the instance lists.
   */
  public static ConfigDef conf() {
    return new ConfigDef()
        .define(key(SALESFORCE_INSTANCE_CONF, ConfigDef.Type.STRING,
            "The URL that the connector logs in at.")
            .defaultValue("https://login.salesforce.com").build())
        .define(key(SALESFORCE_USERNAME_CONF, ConfigDef.Type.STRING,
            "The Salesforce username to log in with.").build())
        .define(key(SALESFORCE_PASSWORD_CONF, ConfigDef.Type.PASSWORD,
            "The password of the Salesforce user.").build())
        .define(key(SALESFORCE_PASSWORD_TOKEN_CONF, ConfigDef.Type.PASSWORD,
            "The security token of the Salesforce user, appended to the password.")
            .defaultValue("").build())
        .define(key(SALESFORCE_CONSUMER_KEY_CONF, ConfigDef.Type.STRING,
            "The consumer key of the connected app.").build())
        .define(key(SALESFORCE_CONSUMER_SECRET_CONF, ConfigDef.Type.PASSWORD,
            "The consumer secret of the connected app.").build())
        .define(key(SALESFORCE_VERSION_CONF, ConfigDef.Type.STRING,
            "The API version to use, for example ``62.0``. When empty, the newest is used.")
            .importance(ConfigDef.Importance.LOW).defaultValue(null).build())
        .define(key(REQUEST_MAX_RETRIES_TIME_MS_CONF, ConfigDef.Type.LONG,
            "The total time in milliseconds that a failed request is retried for.")
            .importance(ConfigDef.Importance.LOW).defaultValue(30_000L).build());
  }

  /**
   * Builder calls chained after key() replace these defaults, as .importance(LOW) does for the
   * version and retry keys.
   */
  private static ConfigKeyBuilder key(String name, ConfigDef.Type type, String doc) {
    return ConfigKeyBuilder.of(name, type)
        .documentation(doc)
        .importance(ConfigDef.Importance.HIGH)
        .internalConfig(false)
        .group(GROUP_CONNECTION);
  }
}
