/*
 * Checks the sink connector's settings handling without any server. An unknown sink operation is
 * refused while parsing, and the sink connector hands out one settings map per task. The config
 * classes' main methods print their settings in reStructuredText. sinkSettings() builds a fresh
 * minimal map on each call, so each test can change its copy freely.
 */
package io.confluent.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.salesforce.pushtopic.SalesforcePushTopicSourceConnectorConfig;
import io.confluent.salesforce.sobject.SalesforceSObjectSinkConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

class SalesforceSettingsTest {
    static Map<String, String> sinkSettings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("salesforce.username", "connect@example.com");
        settings.put("salesforce.password", "connect-password");
        settings.put("salesforce.consumer.key", "connect-consumer-key");
        settings.put("salesforce.consumer.secret", "connect-consumer-secret");
        settings.put("salesforce.object", "Lead");
        return settings;
    }

    @Test
    void unknownSinkOperationIsRefused() {
        Map<String, String> settings = sinkSettings();
        // merge is not an accepted operation, so construction throws and the message names the
        // offending key.
        settings.put("salesforce.sink.object.operation", "merge");
        ConfigException e = assertThrows(ConfigException.class, () -> new SalesforceSObjectSinkConfiguration(settings));
        assertTrue(e.getMessage().contains("salesforce.sink.object.operation"));
    }

    @Test
    void sinkConnectorGivesEachTaskItsOwnSettings() {
        SalesforceSObjectSinkConnector connector = new SalesforceSObjectSinkConnector();
        connector.start(sinkSettings());
        List<Map<String, String>> configs = connector.taskConfigs(3);
        assertEquals(3, configs.size());
        // Each task map equals the connector's input, yet the first two are distinct objects, so
        // one task changing its map cannot affect another.
        assertEquals(sinkSettings(), configs.get(2));
        assertNotSame(configs.get(0), configs.get(1));
    }

    @Test
    void mainsPrintSettingsAsRst() {
        // System.out is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            SalesforcePushTopicSourceConnectorConfig.main(new String[0]);
            SalesforceSObjectSinkConfiguration.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("``salesforce.push.topic.name``\n"));
        assertTrue(printed.toString().contains("``salesforce.sink.object.operation``\n"));
    }
}
