package io.confluent.salesforce.pushtopic.client;

import io.confluent.salesforce.common.AbstractSalesforceConnectorConfig;

public class SalesforcePushTopicRestClientFactory {

  /**
   * Creates a Salesforce Push Topic rest client.
   *
   * @param config the configuration for the client
   */
  public static SalesforcePushTopicRestClientImpl create(AbstractSalesforceConnectorConfig config) {
    return new SalesforcePushTopicRestClientImpl(config);
  }

  /**
   * Same as the one-argument form, but lets the caller choose whether request exceptions are
   * retried; that form passes false.
   */
  public static SalesforcePushTopicRestClientImpl create(
      AbstractSalesforceConnectorConfig config,
      boolean retryRequestExceptions) {
    return new SalesforcePushTopicRestClientImpl(config, retryRequestExceptions);
  }
}
