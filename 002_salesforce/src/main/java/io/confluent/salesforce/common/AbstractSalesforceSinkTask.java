package io.confluent.salesforce.common;

import io.confluent.salesforce.ConnectorVersion;
import io.confluent.salesforce.rest.SalesforceRestClient;
import io.confluent.salesforce.rest.SalesforceRestClientImpl;

import java.util.Map;

import org.apache.kafka.connect.sink.ErrantRecordReporter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sink task that logs in to Salesforce at start and again on every retry; subclasses load what
 * they need in handshake() and write the records in put().
 */
public abstract class AbstractSalesforceSinkTask extends SinkTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSalesforceSinkTask.class);

    private AbstractSalesforceSinkConfiguration config;
    private SalesforceRestClient restClient;

    protected abstract AbstractSalesforceSinkConfiguration createConfig(Map<String, String> settings);

    /**
     * Called after each login, with the API version chosen.
     */
    protected abstract void handshake();

    @Override
    public void start(Map<String, String> settings) {
        this.config = createConfig(settings);
        this.restClient = new SalesforceRestClientImpl(config, null, true);
        authenticateAndHandshake();
    }

    protected void authenticateAndHandshake() {
        restClient.authenticate();
        restClient.apiVersion(config.getString(AbstractSalesforceConnectorConfig.SALESFORCE_VERSION_CONF));
        handshake();
    }

    public AbstractSalesforceSinkConfiguration config() {
        return config;
    }

    protected SalesforceRestClient restClient() {
        return restClient;
    }

    protected void reportSuccess(SinkRecord record) {
        LOGGER.debug("Wrote record to Salesforce.{}", reportRecordInfo(record));
    }

    /**
     * Hands the record to the worker's errant record reporter (its dead letter queue), when it
     * gives one.
     */
    protected void reportError(SinkRecord record, Exception e) {
        ErrantRecordReporter reporter = context != null ? context.errantRecordReporter() : null;
        if (reporter != null) {
            reporter.report(record, e);
        }
        LOGGER.error("Salesforce refused record.{}", reportRecordInfo(record), e);
    }

    protected String reportRecordInfo(SinkRecord record) {
        return String.format(" [topic=%s, partition=%s, offset=%s]",
                record.topic(), record.kafkaPartition(), record.kafkaOffset());
    }

    @Override
    public void stop() {
        LOGGER.info("Stopping Salesforce sink task.");
    }

    @Override
    public String version() {
        return ConnectorVersion.version();
    }
}
