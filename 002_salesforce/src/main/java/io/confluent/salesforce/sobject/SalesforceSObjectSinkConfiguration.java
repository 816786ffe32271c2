/*
 * Defines and parses the SObject sink settings: the target SObject, the operation to apply,
 * whether that operation overrides each record's event type, which fields to skip, and whether a
 * custom external id field replaces the Salesforce Id. The static conf builds the ConfigDef on top
 * of the shared sink definition and the license settings. The constructor parses a property map
 * against that ConfigDef. Field initializers then copy the parsed values into public fields that
 * the sink task reads for every record. SinkOperation maps the lowercase operation names to
 * constants and back.
 */
package io.confluent.salesforce.sobject;

import static org.apache.kafka.common.config.ConfigDef.Importance.HIGH;
import static org.apache.kafka.common.config.ConfigDef.Importance.LOW;
import static org.apache.kafka.common.config.ConfigDef.Type.BOOLEAN;
import static org.apache.kafka.common.config.ConfigDef.Type.LIST;
import static org.apache.kafka.common.config.ConfigDef.Type.STRING;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;
import com.github.jcustenborder.kafka.connect.utils.config.recommenders.Recommenders;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;
import io.confluent.salesforce.common.AbstractSalesforceSinkConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.config.ConfigDef;

public class SalesforceSObjectSinkConfiguration extends AbstractSalesforceSinkConfiguration {

    public static final String SALESFORCE_OBJECT_CONF = "salesforce.object";
    public static final String SALESFORCE_OBJECT_DOC = "The Salesforce SObject to perform the sink operation on.";
    public static final String SALESFORCE_SINK_OBJECT_OPERATION_CONF = "salesforce.sink.object.operation";
    public static final String SALESFORCE_SINK_OBJECT_OPERATION_DOC
            = "The Salesforce sink operation to perform on the SObject. One of:"
            + " insert, update, upsert, delete. Default is insert."
            + " This feature works if ``override.event.type`` is true.";

    public static final String SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_CONF = "override.event.type";
    public static final String SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_DOC
        = "A flag to indicate that the Kafka SObject source record EventType(create, update, delete) is overridden"
        + " to use the operation specified in the ``salesforce.sink.object.operation`` configuration setting.";
    public static final String SALESFORCE_IGNORE_FIELDS_CONF = "salesforce.ignore.fields";
    public static final String SALESFORCE_IGNORE_FIELDS_DOC
            = "Comma separate list of fields from the source Kafka record to ignore when pushing a record into Salesforce.";
    public static final String SALESFORCE_IGNORE_REF_FIELDS_CONF = "salesforce.ignore.reference.fields";
    public static final String SALESFORCE_IGNORE_REF_FIELDS_DOC
            = "Flag to prevent reference type fields from being updated or inserted in Salesforce SObjects.";

    public static final String SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF = "salesforce.custom.id.field.name";
    public static final String SALESFORCE_USE_CUSTOM_ID_FIELD_CONF = "salesforce.use.custom.id.field";
    public static final String SALESFORCE_CUSTOM_ID_FIELD_NAME_DOC =  "Name of a custom external id field in SObject to structure Rest Api calls for insert, upsert, delete, and update operations. "
            + " When ``salesforce.use.custom.id.field=true`` , The operations substitute the value of the ``id`` field of source records in |ak| "
            + "into the value of the specified custom external id field for sink records. "
            + "This allows the sink connector to match records for operations without having to specify the  ``id`` field in Salesforce which is auto generated.";
    public static final String SALESFORCE_USE_CUSTOM_ID_FIELD_DOC =  "Flag to indicate whether to use the ``salesforce.custom.id.field.name`` for all sink connector operations.";

    public static final String SALESFORCE_SINK = "Salesforce SObject Sink";

    /**
     * Instance field initializers run right after the superclass constructor has parsed the map,
     * so these getString and getBoolean calls see parsed values.
     */
    public final String salesforceSObject = getString(SALESFORCE_OBJECT_CONF);
    /**
     * The validator on this key admits only the four lowercase names, so "upsert" resolves to
     * UPSERT; valueOfIgnoreCase itself returns null for any other text.
     */
    public final SinkOperation salesforceSinkOperation
            = SinkOperation.valueOfIgnoreCase(getString(SALESFORCE_SINK_OBJECT_OPERATION_CONF));
    /**
     * Record fields that carry the source event type and the SObject name; both are seeded into
     * ignoreList so they are never sent as SObject field values.
     */
    public final String eventTypeKey = "_EventType";
    public final String salesforceObjectNameKey = "_ObjectType";

    public final Boolean overrideEventType = getBoolean(SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_CONF);
    /**
     * Mutable set: the constructor adds the user's ignore list to the two seeded metadata keys,
     * and both ignoreField and the task's field filter consult it.
     */
    public Set<String> ignoreList = Stream.of(salesforceObjectNameKey, eventTypeKey).collect(Collectors.toSet());
    /**
     * Assigned in the constructor body rather than by an initializer; when true, the task drops
     * fields whose Salesforce type is reference.
     */
    public boolean ignoreReferenceFields;

    /**
     * Null by default; the task reads it only when salesforceUseCustomIdField is true.
     */
    public final String salesforceCustomIdFieldName = getString(SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF);
    public final Boolean salesforceUseCustomIdField = getBoolean(SALESFORCE_USE_CUSTOM_ID_FIELD_CONF);

    public enum SinkOperation {
        INSERT, UPDATE, DELETE, UPSERT;
        /**
         * Case-insensitive linear match against the lowercase names, so "Update" and "UPDATE" both
         * give UPDATE; null or unknown text matches nothing and returns null.
         */
        public static SinkOperation valueOfIgnoreCase(String value) {
            for(SinkOperation literal : values()) {
                if (literal.toString().equalsIgnoreCase(value)) {
                    return literal;
                }
            }
            return null;
        }

        /**
         * The validator, the default value and the documentation all use these lowercase names, so
         * changing this changes which config values are accepted.
         */
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }

        /**
         * Yields ["insert", "update", "delete", "upsert"] in declaration order, which feeds the
         * oneOf validator below.
         */
        public static List<String> asStringList() {
            ArrayList<String> list = new ArrayList();
            for(SinkOperation literal : values()) {
                list.add(literal.toString());
            }
            return list;
        }
    }

    /**
     * Starts from the shared sink definition and adds seven SObject keys in the SALESFORCE_SINK
     * group. LicenseConfigUtil then appends the license keys. The definition is rebuilt on every
     * construction and by main.
     */
    public static ConfigDef conf() {

        ConfigDef configDef =  AbstractSalesforceSinkConfiguration.conf()
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_OBJECT_CONF, STRING)
                                .documentation(SALESFORCE_OBJECT_DOC)
                                .importance(HIGH)
                                .internalConfig(false)
                                .group(SALESFORCE_SINK)
                                .build()
                )
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_SINK_OBJECT_OPERATION_CONF, STRING)
                                .documentation(SALESFORCE_SINK_OBJECT_OPERATION_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .validator(Validators.oneOf(SalesforceSObjectSinkConfiguration.SinkOperation.asStringList()))
                                .recommender(Recommenders.enumValues(SalesforceSObjectSinkConfiguration.SinkOperation.class))
                                .defaultValue(SinkOperation.INSERT.toString())
                                .group(SALESFORCE_SINK)
                                .build()
                )
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_CONF, BOOLEAN)
                                .documentation(SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .group(SALESFORCE_SINK)
                                .dependents(SALESFORCE_SINK_OBJECT_OPERATION_CONF)
                                .defaultValue(false)
                                .build()
                )
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_IGNORE_FIELDS_CONF, LIST)
                                .documentation(SALESFORCE_IGNORE_FIELDS_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .group(SALESFORCE_SINK)
                                .defaultValue("")
                                .build()
                )
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_IGNORE_REF_FIELDS_CONF, BOOLEAN)
                                .documentation(SALESFORCE_IGNORE_REF_FIELDS_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .group(SALESFORCE_SINK)
                                .defaultValue(false)
                                .build()
                )
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF, STRING)
                                .documentation(SALESFORCE_CUSTOM_ID_FIELD_NAME_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .group(SALESFORCE_SINK)
                                .defaultValue(null)
                                .build()
                )
                .define(
                        ConfigKeyBuilder.of(SALESFORCE_USE_CUSTOM_ID_FIELD_CONF, BOOLEAN)
                                .documentation(SALESFORCE_USE_CUSTOM_ID_FIELD_DOC)
                                .importance(LOW)
                                .internalConfig(false)
                                .group(SALESFORCE_SINK)
                                .dependents(SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF)
                                .defaultValue(false)
                                .build()
                );
        return LicenseConfigUtil.addToConfigDef(configDef);
    }
    public SalesforceSObjectSinkConfiguration(Map<String, ?> parsedConfig) {
        // A fresh ConfigDef from conf() is built for each instance and used to parse the given
        // map.
        super(conf(), parsedConfig);
        // User-listed names join the seeded set; duplicates collapse because it is a set, and
        // lookups are exact and case-sensitive.
        ignoreList.addAll(getList(SALESFORCE_IGNORE_FIELDS_CONF));
        ignoreReferenceFields = getBoolean(SALESFORCE_IGNORE_REF_FIELDS_CONF);
    }

    public boolean operationInsert() {
        return salesforceSinkOperation == SinkOperation.INSERT;
    }

    public boolean operationUpdate() {
        return salesforceSinkOperation == SinkOperation.UPDATE;
    }

    public boolean operationDelete() {
        return salesforceSinkOperation == SinkOperation.DELETE;
    }

    public boolean operationUpsert() {
        return salesforceSinkOperation.equals(SinkOperation.UPSERT);
    }

    /**
     * Checks for a null set before the exact, case-sensitive lookup.
     */
    public boolean ignoreField(String fieldName) {
        return ignoreList != null && ignoreList.contains(fieldName);
    }

    /**
     * Prints the complete configuration reference, license keys included, as reStructuredText.
     */
    public static void main(String[] args) {
        System.out.println(conf().toEnrichedRst());
    }

}
