/*
 * Writes each Kafka record to Salesforce as an insert, update, upsert or delete of an SObject. The
 * call is chosen from the record's own event type, or from the configured operation when
 * override.event.type is true. handshake loads the target SObject's descriptor, checks that the
 * configured operation is allowed on it and builds a name-to-field map. putRecord validates a
 * record, picks a REST call and builds the body through SinkConverter, which asks
 * filterJsonSObject whether to keep each field. put handles records one at a time; a failed record
 * is retried, with re-authentication, until the retry time runs out, and is then rethrown or
 * skipped according to the error settings.
 */
package io.confluent.salesforce.sobject;

import com.google.common.base.Preconditions;

import io.confluent.connect.utils.retry.RetryCounter;
import io.confluent.salesforce.common.AbstractSalesforceSinkTask;
import io.confluent.salesforce.common.SinkConverter;
import io.confluent.salesforce.rest.model.SObjectDescriptor;
import io.confluent.salesforce.rest.model.SObjectMetadata;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceSObjectSinkTask extends AbstractSalesforceSinkTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceSObjectSinkTask.class);

    /**
     * Both fields are replaced on every handshake; fieldsMap must be filled before the first
     * record, because filterJsonSObject looks up every field in it.
     */
    private SObjectDescriptor sfObjectDescriptor;
    private Map<String, SObjectDescriptor.Field> fieldsMap;

    @Override
    protected SalesforceSObjectSinkConfiguration createConfig(Map<String, String> map) {
        return new SalesforceSObjectSinkConfiguration(map);
    }

    @Override
    public SalesforceSObjectSinkConfiguration config() {
        return (SalesforceSObjectSinkConfiguration) super.config();
    }

    public SObjectDescriptor descriptor() {
        return this.sfObjectDescriptor;
    }

    public Map<String, SObjectDescriptor.Field> fieldsMap() {
        return this.fieldsMap;
    }

    /**
     * A record that fails once goes to retryWith. Only when retries time out does failOnError
     * rethrow, which stops the batch at that record; otherwise the record is logged (and reported
     * as an error when logOnError is set) and the loop continues. Only ConnectException is caught,
     * so any other exception leaves put at once.
     */
    public void put(Collection<SinkRecord> records) {
        records.forEach(record -> {
                    try {
                        putRecord(record);
                        reportSuccess(record);
                    } catch (ConnectException e) {
                        // A retry that succeeds is reported exactly like a first-try success.
                        if (retryWith(record)) {
                            reportSuccess(record);
                            return;
                        }

                        if (config().failOnError()) {
                            throw e;
                        }

                        if (config().logOnError()) {
                            reportError(record, e);
                            LOGGER.info("Skipping bad record. " + reportRecordInfo(record), e);
                        } else {
                            LOGGER.debug("Skipping bad record. " + reportRecordInfo(record), e);
                        }
                    }
                }
        );
    }

    /**
     * Branches are tried in the order insert, update, delete, upsert. Each branch fires either on
     * the configured operation with override on, or on _EventType "created", "updated" or
     * "deleted" with override off. For example, override false with "updated" takes the update
     * branch. Override true with upsert reaches the upsert branch only when the custom id flag is
     * set; otherwise it ends in the exception below.
     */
    private void putRecord(SinkRecord record) throws ConnectException {
        Struct struct = validateRecordOrConnectException(record);

        // With override on this may be null, but every equals call on it sits behind
        // !overrideEventType, which short-circuits; with override off, validation has already
        // rejected a blank value.
        String evtType = struct.getString(config().eventTypeKey);
        String objectType = struct.getString(config().salesforceObjectNameKey);
        // Sent as the Salesforce record id, or as the external id value when the custom id field
        // is in use.
        String id = struct.getString("Id");

        if ((config().operationInsert() && config().overrideEventType) || (!config().overrideEventType && evtType.equals("created"))) {
            SinkConverter converter = new SinkConverter(struct, this::filterJsonSObject, SinkConverter.SinkType.INSERT);
            // For inserts, the custom id field name, when enabled, is handed to the converter
            // along with the filtered fields.
            restClient().insertSObject(objectType,
                    converter.convertJsonSObject(config().salesforceUseCustomIdField ? config().salesforceCustomIdFieldName : null));
        } else if ((config().operationUpdate() && config().overrideEventType) ||  (!config().overrideEventType && evtType.equals("updated"))) {
            SinkConverter converter = new SinkConverter(struct, this::filterJsonSObject, SinkConverter.SinkType.UPDATE);
            // With a custom id, an update is sent as an upsert keyed on the external id field and
            // the record's Id value.
            if (config().salesforceUseCustomIdField) {
                restClient().upsertSObject(objectType, config().salesforceCustomIdFieldName, id, converter.convertJsonSObject(null));
            } else {
                restClient().updateSObject(objectType, id, converter.convertJsonSObject(null));
            }
        } else if ((config().operationDelete() && config().overrideEventType) || (!config().overrideEventType && evtType.equals("deleted"))) {
            // Deletes likewise key on the external id field when the custom id flag is on, and on
            // the Salesforce Id otherwise.
            if (config().salesforceUseCustomIdField) {
                restClient().deleteSObjectExternalId(objectType, config().salesforceCustomIdFieldName, id);
            } else {
                restClient().deleteSObject(objectType, id);
            }
        } else if (config().operationUpsert() && config().overrideEventType && config().salesforceUseCustomIdField) {
            SinkConverter converter = new SinkConverter(struct, this::filterJsonSObject, SinkConverter.SinkType.UPSERT);
            restClient().upsertSObject(objectType, config().salesforceCustomIdFieldName, id, converter.convertJsonSObject(null));
        } else {
            throw new ConnectException(String.format("Event type '%s' is not supported or %s should be set to 'true' %s",
                evtType, SalesforceSObjectSinkConfiguration.SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_CONF, reportRecordInfo(record)));
        }
    }

    /**
     * A fresh counter is made per record, so the retry time budget restarts for each failing
     * record. After each failed attempt the counter backs off, then the task re-authenticates and
     * re-runs handshake before the next try. The loop ends only on success or when
     * backoffAfterFailedAttempt throws RetryCounterException. Any other exception from
     * authenticateAndHandshake leaves this method.
     */
    private boolean retryWith(SinkRecord record) {
        RetryCounter counter = createRetryCounter();

        while (true) {
            try {
                putRecord(record);
                counter.close();
                return true;
            } catch (ConnectException e) {
                try {
                    counter.backoffAfterFailedAttempt();
                    authenticateAndHandshake();
                } catch (RetryCounter.RetryCounterException retryEx) {
                    LOGGER.error("Retry timeout reached. No more retries.");
                    return false;
                }
            }
        }
    }

    /**
     * Preconditions.checkState throws IllegalStateException, so a disallowed operation aborts the
     * caller instead of being retried by retryWith, which catches only ConnectException. The
     * checks run only with override on, since otherwise each record names its own operation.
     */
    protected void handshake() {
        Pair<SObjectMetadata, SObjectDescriptor> objectInfo = restClient().getSFObjectInfo(config().salesforceSObject);
        this.sfObjectDescriptor = objectInfo.getRight();

        if (config().overrideEventType) {
            Preconditions.checkState(!config().operationDelete() || sfObjectDescriptor.deletable(),"sObject '%s' is not deletable but sink connector is configured with 'delete' operation", config().salesforceSObject);

            Preconditions.checkState(!config().operationInsert() || sfObjectDescriptor.createable(), "sObject '%s' is not creatable but sink connector is configured with 'insert' operation", config().salesforceSObject);

            Preconditions.checkState(!config().operationUpdate() || sfObjectDescriptor.updateable(), "sObject '%s' is not updatable but sink connector is configured with 'update' operation", config().salesforceSObject);

            // Upsert needs both create and update rights on the object.
            Preconditions.checkState(!config().operationUpsert() || (sfObjectDescriptor.createable() && sfObjectDescriptor.updateable()), "sObject '%s' is not updatable or not insertable but sink connector is configured with 'upsert' operation", config().salesforceSObject);

            // Inside this block override is true, so this check means upsert requires
            // salesforce.use.custom.id.field=true, matching the upsert branch in putRecord.
            Preconditions.checkState(!config().operationUpsert() || !config().overrideEventType || config().salesforceUseCustomIdField,
                "Cannot configure Salelsforce PushTopic Sink connector for upsert unless using the '%s=true' config option",
                SalesforceSObjectSinkConfiguration.SALESFORCE_USE_CUSTOM_ID_FIELD_CONF);
        }

        // Collectors.toMap throws IllegalStateException if the descriptor lists a field name
        // twice; record fields must match these names exactly, since the lookups are
        // case-sensitive.
        this.fieldsMap = sfObjectDescriptor.fields()
                                           .stream()
                                           .collect(Collectors.toMap(f -> f.name(), f -> f));
    }

    /**
     * Keeps a record field only when all of these hold: the SObject has a field of that exact
     * name, and the name is not in the ignore list. The descriptor must allow it for this sink
     * type, createable for insert and upsert, updateable for update. It must not be a reference
     * field while those are ignored, and not the custom id field on update or upsert, whose value
     * is passed to upsertSObject separately.
     */
    private boolean filterJsonSObject(Field f, SinkConverter converter) {
        if (!fieldsMap().containsKey(f.name())) return false;
        if (config().ignoreList.contains(f.name())) return false;

        if (converter.sinkType() == SinkConverter.SinkType.INSERT &&
                !fieldsMap().get(f.name()).createable()) {
            return false;
        } else if (converter.sinkType() == SinkConverter.SinkType.UPDATE &&
                !fieldsMap().get(f.name()).updateable()) {
            return false;
        } else if (converter.sinkType() == SinkConverter.SinkType.UPSERT &&
                !fieldsMap().get(f.name()).createable()) {
            return false;
        }

        if (config().ignoreReferenceFields && fieldsMap().get(f.name()).type().equals("reference")) {
            return false;
        }

        if (config().salesforceUseCustomIdField && (converter.sinkType() == SinkConverter.SinkType.UPDATE || converter.sinkType() == SinkConverter.SinkType.UPSERT) && f.name().equals(config().salesforceCustomIdFieldName)) {
            return false;
        }

        return true;
     }

    /**
     * Checks that the value is a Struct, that _EventType is present unless override is on, that
     * _ObjectType is always present, and that Id is present when the custom id flag is on;
     * putRecord relies on these checks. A schema lacking one of these fields makes getString throw
     * DataException, a ConnectException, so the record follows the same retry and skip path.
     */
    private Struct validateRecordOrConnectException(SinkRecord record) {
        if (record == null) {
            throw new ConnectException("null SinkRecord found");
        }

        if (!(record.value() instanceof Struct)) {
            throw new ConnectException("Bad Kafka SinkRecord. Value is not of type Struct." +
                    " Kafka topics are not in the format the connector is expecting." +
                    reportRecordInfo(record));
        }

        Struct struct = (Struct) record.value();
        String evtType = struct.getString(config().eventTypeKey);
        if (StringUtils.isBlank(evtType) && !config().overrideEventType) {
            throw new ConnectException(String.format(
                    "Kafka Record doesn't match config. `%s` field is missing and config property %s=false."
                            + " Please set the config property %s=true and"
                            + " set the %s or include the "
                            + "%s field in the record. %s",
                    config().eventTypeKey, SalesforceSObjectSinkConfiguration.SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_CONF,
                    SalesforceSObjectSinkConfiguration.SALESFORCE_OBJECT_OVERRIDE_EVENT_TYPE_CONF,
                    SalesforceSObjectSinkConfiguration.SALESFORCE_SINK_OBJECT_OPERATION_CONF,
                    config().eventTypeKey, reportRecordInfo(record)));
        }

        String objectType = struct.getString(config().salesforceObjectNameKey);
        if(StringUtils.isBlank(objectType)) {
            throw new ConnectException(String.format("Kafka Record is missing key %s used to " +
                            "identify the SObject to operate on include the %s field in the record.%s",
                    config().salesforceObjectNameKey,
                    config().salesforceObjectNameKey,
                    reportRecordInfo(record)));
        }

        String id =  struct.getString("Id");
        if (config().salesforceUseCustomIdField && StringUtils.isBlank(id)) {
            throw new ConnectException(String.format("Config property '%s' is true but Kafka sObject '%s' Id field is blank%s",
                SalesforceSObjectSinkConfiguration.SALESFORCE_USE_CUSTOM_ID_FIELD_CONF, objectType, reportRecordInfo(record)));
        }

        return struct;
    }

    /**
     * The limit comes from REQUEST_MAX_RETRIES_TIME_MS_CONF, read in milliseconds; the method is
     * protected so a subclass can supply another counter.
     */
    protected RetryCounter createRetryCounter() {
        return RetryCounter.usingExponentialJitter(config().getLong(SalesforceSObjectSinkConfiguration.REQUEST_MAX_RETRIES_TIME_MS_CONF), TimeUnit.MILLISECONDS);
    }
}
