/*
 * Converts one PushTopic message into a SourceRecord using schemas built ahead of time. It copies
 * each sobject property that has a matching schema field and coerces it to that field's type. The
 * channel is the source partition and the event's replayId is the offset.
 */
package io.confluent.salesforce.pushtopic;

import io.confluent.salesforce.common.SObjectHelper;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.cometd.bayeux.Message;

/**
 * Turns a PushTopic event ({"event": {"type", "createdDate", "replayId"}, "sobject": {...}}) into
 * a SourceRecord keyed by the object's Id.
 */
public class PushTopicConverter implements Function<Message, SourceRecord> {
  private final Schema keySchema;
  private final Schema valueSchema;
  private final SalesforcePushTopicSourceConnectorConfig config;

  public PushTopicConverter(Schema keySchema, Schema valueSchema, SalesforcePushTopicSourceConnectorConfig config) {
    this.keySchema = keySchema;
    this.valueSchema = valueSchema;
    this.config = config;
  }

  @Override
  @SuppressWarnings("unchecked")
  public SourceRecord apply(Message message) {
    Map<String, Object> data = message.getDataAsMap();
    Map<String, Object> event = (Map<String, Object>) data.get("event");
    Map<String, Object> sobject = (Map<String, Object>) data.get("sobject");

    Struct key = new Struct(keySchema).put("Id", sobject.get("Id"));
    Struct value = new Struct(valueSchema);
    // Looping over schema fields rather than sobject keys drops properties the schema lacks.
    // Absent or null properties leave the optional field unset, and the two bookkeeping fields are
    // filled after the loop.
    for (Field field : valueSchema.fields()) {
      Object fieldValue = sobject.get(field.name());
      if (fieldValue != null) {
        value.put(field, coerce(field.schema(), fieldValue));
      }
    }
    value.put(SObjectHelper.OBJECT_TYPE_FIELD, config.salesForceObject);
    value.put(SObjectHelper.EVENT_TYPE_FIELD, event.get("type"));

    return new SourceRecord(
        Collections.singletonMap("channel", message.getChannel()),
        Collections.singletonMap("replayId", event.get("replayId")),
        config.kafkaTopic,
        keySchema,
        key,
        valueSchema,
        value
    );
  }

  /**
   * JSON numbers may arrive as any Number type, so INT32 and FLOAT64 convert through Number; for
   * example 12 becomes Integer 12. BOOLEAN parses the text, so only "true", in any case, gives
   * true.
   */
  static Object coerce(Schema schema, Object value) {
    switch (schema.type()) {
      case BOOLEAN:
        return Boolean.valueOf(value.toString());
      case INT32:
        return ((Number) value).intValue();
      case FLOAT64:
        return ((Number) value).doubleValue();
      default:
        return value.toString();
    }
  }
}
