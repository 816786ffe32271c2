/*
 * Exercises the PushTopic source against one SalesforceStandIn that all tests share, started
 * before them and stopped after them. Each connector start is expected to end in the licence
 * check's ConnectException. The tests therefore check what start() did before failing: the
 * PushTopic it created, the task configs it returns, and the records a started task polls after
 * inserts, updates and deletes over REST.
 */
package io.confluent.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.salesforce.common.AbstractSalesforceConnectorConfig;
import io.confluent.salesforce.pushtopic.SalesforcePushTopicSourceTask;
import io.confluent.salesforce.rest.SalesforceRestClientImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SalesforceStandIn;

class SalesforcePushTopicSourceTest {
  static SalesforceStandIn standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = SalesforceStandIn.start(0);
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    standIn.stop();
  }

  /**
   * Starts from the connection settings the SalesforceStandIn hands out and adds the object,
   * PushTopic and topic; more is read as key, value pairs that override earlier keys.
   */
  static Map<String, String> settings(String pushTopic, String... more) {
    Map<String, String> settings = standIn.connectionSettings();
    settings.put("salesforce.object", "Lead");
    settings.put("salesforce.push.topic.name", pushTopic);
    settings.put("kafka.topic", "leads");
    for (int i = 0; i < more.length; i += 2) {
      settings.put(more[i], more[i + 1]);
    }
    return settings;
  }

  /**
   * Starts the connector, which ends at the licence check, and returns it.
   */
  static SalesforcePushTopicSourceConnector startUntilLicenceCheck(String pushTopic) {
    SalesforcePushTopicSourceConnector connector = new SalesforcePushTopicSourceConnector();
    // The connector keeps what start() set up before the licence check threw, so callers can still
    // ask it for task configs.
    ConnectException e = assertThrows(ConnectException.class, () -> connector.start(settings(pushTopic)));
    assertTrue(e.getMessage().startsWith("The licence could not be validated"), e.getMessage());
    return connector;
  }

  @Test
  void startCreatesPushTopicThenStopsAtLicenceCheck() {
    SalesforcePushTopicSourceConnector connector = startUntilLicenceCheck("NewLeads");

    List<Map<String, Object>> topics = standIn.records("PushTopic").stream()
        .filter(t -> "NewLeads".equals(t.get("Name"))).collect(Collectors.toList());
    assertEquals(1, topics.size());
    assertTrue(topics.get(0).get("Query").toString().matches("SELECT Id,.*LastName.* FROM Lead"));
    // Asking for two tasks yields one config, and it carries the API version resolved at start,
    // here 62.0, though the settings gave none.
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    assertEquals(1, taskConfigs.size());
    assertEquals("62.0", taskConfigs.get(0).get("salesforce.version"));
  }

  @Test
  void startFailsWithoutPushTopicOrObject() {
    // Each start fails with a NullPointerException whose message names what is missing: first a
    // PushTopic that may not be created, then an unknown object.
    NullPointerException e = assertThrows(NullPointerException.class, () -> new SalesforcePushTopicSourceConnector()
        .start(settings("Missing", "salesforce.push.topic.create", "false")));
    assertEquals("PushTopic 'Missing' was not found.", e.getMessage());
    e = assertThrows(NullPointerException.class, () -> new SalesforcePushTopicSourceConnector()
        .start(settings("Missing", "salesforce.object", "Nothing")));
    assertEquals("Could not find metadata for object 'Nothing'", e.getMessage());
  }

  @Test
  void taskPollsOneRecordPerChange() throws Exception {
    Map<String, String> taskSettings = startUntilLicenceCheck("LeadChanges").taskConfigs(1).get(0);
    SalesforcePushTopicSourceTask task = new SalesforcePushTopicSourceTask();
    task.start(taskSettings);
    try {
      // A separate REST client built from the task settings makes the changes; the cast selects
      // the String overload of apiVersion, so null picks the newest version.
      SalesforceRestClientImpl client = new SalesforceRestClientImpl(
          new AbstractSalesforceConnectorConfig(AbstractSalesforceConnectorConfig.conf(), taskSettings), null, false);
      client.authenticate();
      client.apiVersion((String) null);
      client.insertSObject("Lead", Map.of("LastName", "Lovelace", "NumberOfEmployees", 12));
      // The inserted lead is the first Lead record on the SalesforceStandIn, which gives the id
      // for the update and the delete.
      String id = (String) standIn.records("Lead").get(0).get("Id");
      client.updateSObject("Lead", id, Map.of("Company", "Analytical Engines"));
      client.deleteSObject("Lead", id);

      List<SourceRecord> records = new ArrayList<>();
      // The changes reach the task asynchronously, so poll is retried up to 100 times until all
      // three events have arrived.
      for (int i = 0; i < 100 && records.size() < 3; i++) {
        records.addAll(task.poll());
      }
      List<Struct> values = records.stream().map(r -> (Struct) r.value()).collect(Collectors.toList());
      assertEquals(Arrays.asList("created", "updated", "deleted"),
          values.stream().map(v -> v.getString("_EventType")).collect(Collectors.toList()));
      // Record 1 is the update: its key holds the same Id, and its value carries both the LastName
      // from the insert and the new Company.
      assertEquals(id, ((Struct) records.get(1).key()).getString("Id"));
      assertEquals("leads", records.get(1).topic());
      assertEquals("Lead", values.get(1).getString("_ObjectType"));
      assertEquals("Lovelace", values.get(1).getString("LastName"));
      assertEquals("Analytical Engines", values.get(1).getString("Company"));
      assertEquals(12, values.get(1).getInt32("NumberOfEmployees"));
    } finally {
      task.stop();
    }
  }
}
