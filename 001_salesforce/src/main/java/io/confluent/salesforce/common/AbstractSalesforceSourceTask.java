/*
 * Logs in over REST, describes one Salesforce object, then subscribes a listener to a Streaming
 * API channel over Bayeux long polling. The listener pushes converted records into messageQueue
 * from the Bayeux client's threads, and poll() drains that same queue on the task's thread, so the
 * queue is the state the two sides share. start() must finish before poll() yields anything.
 * stop() may run after a partial start and closes only what was created.
 */
package io.confluent.salesforce.common;

import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordConcurrentLinkedDeque;
import com.google.api.client.http.GenericUrl;

import io.confluent.salesforce.ConnectorVersion;
import io.confluent.salesforce.rest.SalesforceRestClient;
import io.confluent.salesforce.rest.SalesforceRestClientImpl;
import io.confluent.salesforce.rest.model.ApiVersion;
import io.confluent.salesforce.rest.model.SObjectDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.cometd.bayeux.Message;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source task that subscribes to a channel of Salesforce's Streaming API (Bayeux long polling)
 * and hands the records that its listener queues to poll(). Subclasses name the channel and the
 * object and build the listener.
 */
public abstract class AbstractSalesforceSourceTask extends SourceTask {
  private static final Logger log = LoggerFactory.getLogger(AbstractSalesforceSourceTask.class);
  static final long TIMEOUT_MS = 30_000L;

  protected AbstractSalesforceSourceConnectorConfig config;
  /**
   * Stays null unless something sets it before start(); start() then derives it from the login's
   * instance URL and API version, so a preset value wins.
   */
  protected GenericUrl streamingUrl;
  private final SourceRecordConcurrentLinkedDeque messageQueue = new SourceRecordConcurrentLinkedDeque(1024, 100);
  private SalesforceRestClient restClient;
  private HttpClient httpClient;
  private BayeuxClient client;

  protected abstract AbstractSalesforceSourceConnectorConfig createConfig(Map<String, String> settings);

  protected abstract String getSalesforceChannel();

  protected abstract String getSalesforceObjectToDescribe();

  protected abstract TopicChannelMessageListener createTopicChannelMessageListener(
      SourceRecordConcurrentLinkedDeque messageQueue,
      SObjectDescriptor objectDescriptor);

  protected abstract String getSalesforceChannelName();

  protected AbstractSalesforceSourceConnectorConfig config() {
    return this.config;
  }

  @Override
  public String version() {
    return ConnectorVersion.version();
  }

  @Override
  public void start(Map<String, String> settings) {
    this.config = createConfig(settings);
    this.restClient = createSalesforceRestClient();
    // Authentication must come before the version and describe calls: it supplies the token and
    // instance URL they use, and apiVersion(...) sets the version that the describe URL embeds.
    this.restClient.authenticate();
    ApiVersion apiVersion = this.restClient.apiVersion(
        this.config.getString(AbstractSalesforceConnectorConfig.SALESFORCE_VERSION_CONF));
    SObjectDescriptor descriptor = this.restClient.getSFObjectInfo(getSalesforceObjectToDescribe()).getRight();
    TopicChannelMessageListener listener = createTopicChannelMessageListener(messageQueue(), descriptor);

    if (this.streamingUrl == null) {
      // For version 62.0 this gives {instanceUrl}/cometd/62.0, without the v prefix that REST data
      // paths carry.
      this.streamingUrl = new GenericUrl(this.restClient.instanceUrl() + "/cometd/" + apiVersion.version());
    }
    log.info("Subscribing to {} for '{}' at {}", getSalesforceChannel(), getSalesforceChannelName(), this.streamingUrl);
    this.client = createClient();
    this.client.handshake();
    // Each failure path below calls stop() before throwing, so the HTTP client and Bayeux session
    // started here are released.
    if (!this.client.waitFor(TIMEOUT_MS, BayeuxClient.State.CONNECTED)) {
      stop();
      throw new ConnectException(String.format("Could not handshake with %s", this.streamingUrl));
    }
    CompletableFuture<Message> reply = new CompletableFuture<>();
    // The subscription reply arrives on another thread; the future hands it to this one, which
    // waits up to TIMEOUT_MS and turns a timeout, interruption or other failure into a
    // ConnectException.
    this.client.getChannel(getSalesforceChannel()).subscribe(listener, reply::complete);
    Message message;
    try {
      message = reply.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      stop();
      throw new ConnectException(String.format("No answer to the subscription to %s", getSalesforceChannel()), e);
    }
    // A reply that arrives but reports failure carries Salesforce's reason in its error field,
    // which goes into the exception text.
    if (!message.isSuccessful()) {
      stop();
      throw new ConnectException(String.format("Could not subscribe to %s: %s", getSalesforceChannel(), message.get(Message.ERROR_FIELD)));
    }
    log.info("Subscribed to {}", getSalesforceChannel());
  }

  /**
   * A Bayeux client on a long-polling transport that sends the session's access token.
   */
  protected BayeuxClient createClient() {
    this.httpClient = new HttpClient(new SslContextFactory.Client());
    try {
      this.httpClient.start();
    } catch (Exception e) {
      throw new ConnectException("Could not start the HTTP client", e);
    }
    LongPollingTransport transport = new LongPollingTransport(new HashMap<>(), this.httpClient) {
      @Override
      protected void customize(Request request) {
        // Runs for each request the transport sends, so it reads the token current at that moment
        // rather than the one from start().
        request.header("Authorization", "Bearer " + restClient.accessToken());
      }
    };
    return new BayeuxClient(this.streamingUrl.build(), transport);
  }

  protected SalesforceRestClient createSalesforceRestClient() {
    return new SalesforceRestClientImpl(this.config, null, false);
  }

  protected SourceRecordConcurrentLinkedDeque messageQueue() {
    return this.messageQueue;
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    List<SourceRecord> records = new ArrayList<>();
    // Hands Connect the records that the listener has queued, through the deque the two share.
    messageQueue().drain(records);
    return records;
  }

  @Override
  public void stop() {
    // The null checks let stop() run after a start() that failed before these were created; a
    // failure to stop the HTTP client is only logged, so it does not replace the exception the
    // caller is throwing.
    if (this.client != null) {
      this.client.disconnect(TIMEOUT_MS);
    }
    if (this.httpClient != null) {
      try {
        this.httpClient.stop();
      } catch (Exception e) {
        log.warn("Could not stop the HTTP client", e);
      }
    }
  }
}
