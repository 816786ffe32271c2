package io.confluent.salesforce.sobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.ErrantRecordReporter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SalesforceStandIn;

class SalesforceSObjectSinkTaskTest {
    /**
     * Every field is optional, so record() can leave Id or _EventType null; _EventType picks the
     * write unless override.event.type is on.
     */
    static final Schema SCHEMA = SchemaBuilder.struct()
            .field("Id", Schema.OPTIONAL_STRING_SCHEMA)
            .field("LastName", Schema.OPTIONAL_STRING_SCHEMA)
            .field("Email", Schema.OPTIONAL_STRING_SCHEMA)
            .field("OwnerId", Schema.OPTIONAL_STRING_SCHEMA)
            .field("_ObjectType", Schema.OPTIONAL_STRING_SCHEMA)
            .field("_EventType", Schema.OPTIONAL_STRING_SCHEMA)
            .build();

    SalesforceStandIn standIn;
    final List<SinkRecord> reported = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws Exception {
        standIn = SalesforceStandIn.start(0);
    }

    @AfterEach
    void stopStandIn() throws Exception {
        standIn.stop();
    }

    SalesforceSObjectSinkTask start(String... more) {
        Map<String, String> settings = standIn.connectionSettings();
        settings.put("salesforce.object", "Lead");
        settings.put("request.max.retries.time.ms", "300");
        // more is read as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < more.length; i += 2) {
            settings.put(more[i], more[i + 1]);
        }
        ErrantRecordReporter reporter = (record, error) -> {
            reported.add(record);
            return CompletableFuture.completedFuture(null);
        };
        SalesforceSObjectSinkTask task = new SalesforceSObjectSinkTask();
        // A dynamic proxy acts as the worker's context: errantRecordReporter returns the lambda
        // above, which stores each record in reported, and every other method returns null.
        task.initialize((SinkTaskContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SinkTaskContext.class},
                (proxy, method, args) -> method.getName().equals("errantRecordReporter") ? reporter : null));
        task.start(settings);
        return task;
    }

    static List<SinkRecord> record(String eventType, String id, String lastName) {
        Struct value = new Struct(SCHEMA)
                .put("Id", id)
                .put("LastName", lastName)
                .put("Email", lastName + "@example.com")
                .put("OwnerId", "005000000000000001")
                .put("_ObjectType", "Lead")
                .put("_EventType", eventType);
        return Collections.singletonList(new SinkRecord("leads", 0, null, null, SCHEMA, value, 7));
    }

    /**
     * Fails unless exactly one Lead is stored, so each call also checks that no write created a
     * duplicate.
     */
    Map<String, Object> onlyLead() {
        List<Map<String, Object>> leads = standIn.records("Lead");
        assertEquals(1, leads.size());
        return leads.get(0);
    }

    @Test
    void writesByEventType() {
        SalesforceSObjectSinkTask task = start();
        task.put(record("created", null, "Lovelace"));
        Map<String, Object> lead = onlyLead();
        assertEquals("Lovelace@example.com", lead.get("Email"));
        assertEquals("005000000000000001", lead.get("OwnerId"));
        String id = (String) lead.get("Id");

        task.put(record("updated", id, "Byron"));
        assertEquals("Byron", standIn.record("Lead", id).get("LastName"));
        task.put(record("deleted", id, "Byron"));
        assertNull(standIn.record("Lead", id));
    }

    @Test
    void overrideUsesConfiguredOperation() {
        // A null _EventType is accepted here because the configured operation replaces it; the
        // later tasks pass created and still update or delete.
        start("override.event.type", "true", "salesforce.sink.object.operation", "insert")
                .put(record(null, null, "Lovelace"));
        String id = (String) onlyLead().get("Id");
        start("override.event.type", "true", "salesforce.sink.object.operation", "update")
                .put(record("created", id, "Byron"));
        assertEquals("Byron", onlyLead().get("LastName"));
        start("override.event.type", "true", "salesforce.sink.object.operation", "delete")
                .put(record("created", id, "Byron"));
        assertTrue(standIn.records("Lead").isEmpty());
    }

    @Test
    void writesByExternalId() {
        String[] customId = {"salesforce.use.custom.id.field", "true", "salesforce.custom.id.field.name", "External_Id__c"};
        start(customId).put(record("created", "EXT-1", "Lovelace"));
        assertEquals("EXT-1", onlyLead().get("External_Id__c"));

        SalesforceSObjectSinkTask customIdTask = start(customId);
        customIdTask.put(record("updated", "EXT-1", "Byron"));
        assertEquals("Byron", onlyLead().get("LastName"));
        start("override.event.type", "true", "salesforce.sink.object.operation", "upsert", customId[0], customId[1],
                customId[2], customId[3]).put(record(null, "EXT-2", "Babbage"));
        assertEquals(2, standIn.records("Lead").size());

        // An upsert of the unseen EXT-2 created a second Lead; deleting by EXT-1 now removes only
        // the first.
        customIdTask.put(record("deleted", "EXT-1", "Byron"));
        assertEquals("EXT-2", onlyLead().get("External_Id__c"));
    }

    @Test
    void leavesOutIgnoredAndReferenceFields() {
        // Email is listed in salesforce.ignore.fields, and with reference fields ignored OwnerId
        // must be absent too, though the record carries both.
        start("salesforce.ignore.fields", "Email", "salesforce.ignore.reference.fields", "true")
                .put(record("created", null, "Lovelace"));
        Map<String, Object> lead = onlyLead();
        assertEquals("Lovelace", lead.get("LastName"));
        assertFalse(lead.containsKey("Email"));
        assertFalse(lead.containsKey("OwnerId"));
    }

    @Test
    void badRecordsFollowErrorBehaviour() {
        // Under the default fail, a record with no _EventType makes put throw, and so does a
        // non-Struct value, with its own message.
        assertThrows(ConnectException.class, () -> start().put(record(null, null, "Lovelace")));
        ConnectException e = assertThrows(ConnectException.class, () -> start().put(Collections.singletonList(
                new SinkRecord("leads", 0, null, null, Schema.STRING_SCHEMA, "Lovelace", 8))));
        assertTrue(e.getMessage().contains("Value is not of type Struct"));
        assertTrue(reported.isEmpty());

        // log passes the refused record to the reporter and goes on; ignore drops it unreported,
        // so the count stays at one and neither stores a Lead.
        start("behavior.on.api.errors", "log").put(record(null, null, "Lovelace"));
        assertEquals(1, reported.size());
        start("behavior.on.api.errors", "ignore").put(record(null, null, "Lovelace"));
        assertEquals(1, reported.size());
        assertTrue(standIn.records("Lead").isEmpty());
    }
}
