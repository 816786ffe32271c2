/*
 * Derives the Kafka key and value schemas and the PushTopic field list from one describe result,
 * all through usableFields(), so the value schema and the query select the same fields in the same
 * order.
 */
package io.confluent.salesforce.common;

import io.confluent.salesforce.rest.model.SObjectDescriptor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;

/**
 * Builds the Kafka schemas and the PushTopic field list of a Salesforce object from its describe
 * result. Compound and binary fields are left out.
 */
public class SObjectHelper {
  public static final String OBJECT_TYPE_FIELD = "_ObjectType";
  public static final String EVENT_TYPE_FIELD = "_EventType";

  static final List<String> UNUSABLE_TYPES = Arrays.asList("address", "location", "base64");

  public static Schema keySchema(SObjectDescriptor descriptor) {
    return SchemaBuilder.struct()
        .field("Id", Schema.OPTIONAL_STRING_SCHEMA)
        .build();
  }

  public static Schema valueSchema(SObjectDescriptor descriptor) {
    SchemaBuilder builder = SchemaBuilder.struct();
    // Every field schema is optional, so a record whose change omits a field still fits; the two
    // bookkeeping fields come after the object's own fields.
    usableFields(descriptor).forEach(field -> builder.field(field.name(), fieldSchema(field.type())));
    return builder
        .field(OBJECT_TYPE_FIELD, Schema.OPTIONAL_STRING_SCHEMA)
        .field(EVENT_TYPE_FIELD, Schema.OPTIONAL_STRING_SCHEMA)
        .build();
  }

  /**
   * The names of the usable fields, Id first.
   */
  public static List<String> pushTopicFieldNames(SObjectDescriptor descriptor) {
    return usableFields(descriptor).map(SObjectDescriptor.Field::name).collect(Collectors.toList());
  }

  static Stream<SObjectDescriptor.Field> usableFields(SObjectDescriptor descriptor) {
    return descriptor.fields().stream()
        .filter(field -> !UNUSABLE_TYPES.contains(field.type()))
        .sorted(Comparator.comparing(field -> !"Id".equals(field.name())));
  }

  /**
   * Maps a describe type to a schema: for example "currency" gives FLOAT64, while any type not
   * listed, such as "date" or "reference", falls back to STRING.
   */
  static Schema fieldSchema(String type) {
    switch (type) {
      case "boolean":
        return Schema.OPTIONAL_BOOLEAN_SCHEMA;
      case "int":
        return Schema.OPTIONAL_INT32_SCHEMA;
      case "double":
      case "currency":
      case "percent":
        return Schema.OPTIONAL_FLOAT64_SCHEMA;
      default:
        return Schema.OPTIONAL_STRING_SCHEMA;
    }
  }
}
