package io.confluent.salesforce.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;

/**
 * Builds the JSON body of a Salesforce write from a record's Struct, keeping the non-null fields
 * that the filter accepts.
 */
public class SinkConverter {

    public enum SinkType {
        INSERT, UPDATE, UPSERT
    }

    private final Struct struct;
    private final BiPredicate<Field, SinkConverter> filter;
    private final SinkType sinkType;

    public SinkConverter(Struct struct, BiPredicate<Field, SinkConverter> filter, SinkType sinkType) {
        this.struct = struct;
        this.filter = filter;
        this.sinkType = sinkType;
    }

    public SinkType sinkType() {
        return sinkType;
    }

    /**
     * When a custom id field name is given, the record's Id value is put into that field.
     */
    public Map<String, Object> convertJsonSObject(String customIdFieldName) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Field field : struct.schema().fields()) {
            Object value = struct.get(field);
            if (value != null && filter.test(field, this)) {
                json.put(field.name(), value);
            }
        }
        if (customIdFieldName != null) {
            json.put(customIdFieldName, struct.getString("Id"));
        }
        return json;
    }
}
