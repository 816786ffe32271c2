/*
 * Adds one sink setting, behavior.on.api.errors, to the shared Salesforce connector settings and
 * reads it once into a string that the two flag methods compare against. conf() extends the parent
 * definition, so a sink ConfigDef holds every connection key plus this one. Given conf()'s
 * validator, any value other than fail, log or ignore is refused, and an absent value becomes
 * fail.
 */
package io.confluent.salesforce.common;

import static org.apache.kafka.common.config.ConfigDef.Importance.LOW;
import static org.apache.kafka.common.config.ConfigDef.Type.STRING;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;

import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Settings of a Salesforce sink connector: the connection settings and what to do when
 * Salesforce refuses a record.
 */
public class AbstractSalesforceSinkConfiguration extends AbstractSalesforceConnectorConfig {

    public static final String BEHAVIOR_ON_API_ERRORS_CONF = "behavior.on.api.errors";
    public static final String BEHAVIOR_ON_API_ERRORS_DOC
            = "What to do with a record that Salesforce refuses once its retries are spent: ``fail`` stops the task,"
            + " ``log`` reports the record and skips it, ``ignore`` skips it.";

    /**
     * This initialiser runs after super() has parsed the settings, so the value is already
     * validated. When neither failOnError nor logOnError holds, the setting is ignore.
     */
    private final String behaviorOnApiErrors = getString(BEHAVIOR_ON_API_ERRORS_CONF);

    public AbstractSalesforceSinkConfiguration(ConfigDef configDef, Map<String, ?> parsedConfig) {
        super(configDef, parsedConfig);
    }

    public static ConfigDef conf() {
        return AbstractSalesforceConnectorConfig.conf()
                .define(
                        ConfigKeyBuilder.of(BEHAVIOR_ON_API_ERRORS_CONF, STRING)
                                .documentation(BEHAVIOR_ON_API_ERRORS_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .validator(Validators.oneOf(Arrays.asList("fail", "log", "ignore")))
                                .defaultValue("fail")
                                .group("Salesforce Sink Errors")
                                .build()
                );
    }

    public boolean failOnError() {
        return "fail".equals(behaviorOnApiErrors);
    }

    public boolean logOnError() {
        return "log".equals(behaviorOnApiErrors);
    }
}
