/*
 * Writes Kafka records to Salesforce SObjects as a Kafka Connect sink connector. start keeps the
 * properties it is given, and taskConfigs hands an identical copy of them to each of up to
 * maxTasks SObject sink tasks. Configuration is checked against the SObject sink ConfigDef.
 */
package io.confluent.salesforce;

import io.confluent.salesforce.sobject.SalesforceSObjectSinkConfiguration;
import io.confluent.salesforce.sobject.SalesforceSObjectSinkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceSObjectSinkConnector extends SinkConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceSObjectSinkConnector.class);

    /**
     * Set by start and read by taskConfigs, so start must run first; otherwise the HashMap copy
     * constructor gets null and throws.
     */
    private Map<String, String> properties;

    @Override
    public void start(Map<String, String> props) throws ConnectException {
        this.properties = props;

        LOGGER.info("Salesforce sObject sink connector is up and running.");
    }

    @Override
    public Class<? extends Task> taskClass() {
        return SalesforceSObjectSinkTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        List<Map<String, String>> configs = new ArrayList<>();
        // Each task gets its own copy of the same settings, so maxTasks 3 yields three equal maps;
        // no per-task values are added.
        for (int idx = 0; idx < maxTasks; idx++) {
            configs.add(new HashMap<>(properties));
        }
        return configs;
    }

    @Override
    public void stop() {

    }

    @Override
    public ConfigDef config() {
        return SalesforceSObjectSinkConfiguration.conf();
    }

    @Override
    public String version() {
        return ConnectorVersion.version();
    }
}
