/*
 * Starts a Kafka Connect source connector that receives Salesforce PushTopic notifications for a
 * single configured object. start() parses the settings, authenticates a REST client, takes the
 * first API version the client reports, loads the object's metadata and descriptor, and calls
 * ensurePushTopic; if any of these steps fails, start fails. It then copies the settings, adds the
 * chosen API version, and checks the license. taskConfigs hands that copied map to exactly one
 * task, so it depends on start() having run first.
 */
package io.confluent.salesforce;

import com.google.common.base.Preconditions;

import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.salesforce.pushtopic.SalesforcePushTopicSourceConnectorConfig;
import io.confluent.salesforce.pushtopic.SalesforcePushTopicSourceTask;
import io.confluent.salesforce.pushtopic.client.SalesforcePushTopicRestClientFactory;
import io.confluent.salesforce.pushtopic.client.SalesforcePushTopicRestClientImpl;
import io.confluent.salesforce.rest.model.ApiVersion;
import io.confluent.salesforce.rest.model.PushTopic;
import io.confluent.salesforce.rest.model.SObjectDescriptor;
import io.confluent.salesforce.rest.model.SObjectMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforcePushTopicSourceConnector extends SourceConnector {
  private static Logger log = LoggerFactory.getLogger(SalesforcePushTopicSourceConnector.class);

  /**
   * Built in start(); it is null until then, and taskConfigs returns it as is.
   */
  private Map<String, String> taskSettings;
  private SalesforcePushTopicSourceConnectorConfig config;
  /**
   * Package-private and assigned in checkLicense, so it holds the manager from the most recent
   * start.
   */
  ConnectLicenseManager licenseManager;

  @Override
  public String version() {
    return ConnectorVersion.version();
  }

  @Override
  public void start(Map<String, String> map) {
    this.config = new SalesforcePushTopicSourceConnectorConfig(map);
    log.info("Starting Salesforce source connector for push topic '{}' using {}",
        this.config.salesForcePushTopicName,
        this.config.instanceUrl()
    );

    // Authentication must happen before apiVersions(), getSFObjectInfo and ensurePushTopic, all of
    // which go through this client.
    final SalesforcePushTopicRestClientImpl client = createSalesforceRestClient();
    client.authenticate();

    List<ApiVersion> apiVersions = client.apiVersions();
    // The first entry in the client's list wins; an empty list throws IndexOutOfBoundsException
    // here, before any other setup.
    ApiVersion apiVersion = apiVersions.get(0);
    // Fixes the version on the client so later calls use it; the same value is also passed to
    // ensurePushTopic and into the task settings.
    client.apiVersion(apiVersion);
    log.debug("Using Salesforce API version {}", apiVersion);

    log.debug("Getting SFObjectInfo for {}", this.config.salesForceObject);
    Pair<SObjectMetadata, SObjectDescriptor> sfObjectInfo = client.getSFObjectInfo(this.config.salesForceObject);
    SObjectMetadata objMetadata = sfObjectInfo.getLeft();
    SObjectDescriptor objDescriptor = sfObjectInfo.getRight();
    // Guava's checkNotNull throws a NullPointerException whose message has the object name filled
    // in for %s, so a missing object stops start here.
    Preconditions.checkNotNull(objMetadata, "Could not find metadata for object '%s'", this.config.salesForceObject);
    Preconditions.checkNotNull(objDescriptor, "Could not find descriptor for object '%s'", this.config.salesForceObject);

    // Whatever ensurePushTopic does, it must return a non-null topic or the next check aborts
    // start.
    PushTopic pushTopic = client.ensurePushTopic(apiVersion, objDescriptor, this.config.salesForceObject);
    Preconditions.checkNotNull(pushTopic, "PushTopic '%s' was not found.", this.config.salesForcePushTopicName);

    // Copies the incoming map so the caller's map is not changed, then adds the version resolved
    // above so the task receives it.
    this.taskSettings = new HashMap<>(map);
    this.taskSettings.put(SalesforcePushTopicSourceConnectorConfig.SALESFORCE_VERSION_CONF, apiVersion.version());

    // Runs after this.config is assigned, because createLicenseManager reads it; every Salesforce
    // call above has already run by this point.
    checkLicense();

    log.info("Started Salesforce source connector for push topic '{}' using {}",
        this.config.salesForcePushTopicName,
        this.config.instanceUrl()
    );
  }

  /**
   * This method and the two factory methods below are protected, so a subclass can replace the
   * license manager or REST client.
   */
  protected void checkLicense() {
    log.debug("Checking license for Salesforce source connector for platform event '{}'",
      this.config.salesForcePushTopicName);

    this.licenseManager = createLicenseManager();
    this.licenseManager.registerOrValidateLicense();
  }

  protected ConnectLicenseManager createLicenseManager() {
    return LicenseConfigUtil.createLicenseManager(this.config);
  }


  protected SalesforcePushTopicRestClientImpl createSalesforceRestClient() {
    return SalesforcePushTopicRestClientFactory.create(this.config);
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SalesforcePushTopicSourceTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // For example, maxTasks 4 only logs this warning; the result is still a one-element list.
    if (maxTasks != 1) {
      log.warn("The Salesforce source connector for push topic '{}' was configured to use a maximum of {} " +
          "tasks, but the connector only supports 1 task. Continuing with only one task.",
          this.config.salesForcePushTopicName, maxTasks
      );
    }
    // The list is immutable and holds the same taskSettings instance, not a copy.
    return Collections.singletonList(this.taskSettings);
  }

  @Override
  public void stop() {
    log.info("Stopping Salesforce source connector for push topic '{}'", this.config.salesForcePushTopicName);

  }

  @Override
  public ConfigDef config() {
    return SalesforcePushTopicSourceConnectorConfig.conf();
  }
}
