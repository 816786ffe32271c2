/*
 * Implements the connectors' REST calls on a google-http-client request factory whose requests all
 * parse JSON answers. authenticate() stores the access token and instance URL, and
 * apiVersion(ApiVersion) stores the version. Each data call builds its URL from those values and
 * sends the token, so the order is: authenticate, set the version, then call. All traffic goes
 * through send(), which maps failures to ConnectException and, when built to, retries I/O errors.
 */
package io.confluent.salesforce.rest;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import io.confluent.connect.utils.retry.RetryCounter;
import io.confluent.salesforce.common.AbstractSalesforceConnectorConfig;
import io.confluent.salesforce.rest.model.ApiVersion;
import io.confluent.salesforce.rest.model.PushTopic;
import io.confluent.salesforce.rest.model.SObjectDescriptor;
import io.confluent.salesforce.rest.model.SObjectMetadata;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SalesforceRestClient over Salesforce's REST API, logging in with the OAuth 2.0 username-password
 * flow.
 */
public class SalesforceRestClientImpl implements SalesforceRestClient {
  private static final Logger log = LoggerFactory.getLogger(SalesforceRestClientImpl.class);
  private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
  private static final String PUSH_TOPIC_QUERY = "SELECT Id, Name, Query, ApiVersion, "
      + "NotifyForOperationCreate, NotifyForOperationUpdate, NotifyForOperationDelete, "
      + "NotifyForOperationUndelete FROM PushTopic";

  protected final AbstractSalesforceConnectorConfig config;
  private final HttpRequestFactory requestFactory;
  private final boolean retryRequestExceptions;
  /**
   * Null until authenticate() succeeds; send() adds an Authorization header only while this is
   * set.
   */
  private String accessToken;
  private String instanceUrl;
  private String apiVersion;

  public SalesforceRestClientImpl(
      AbstractSalesforceConnectorConfig config,
      HttpTransport transport,
      boolean retryRequestExceptions) {
    this.config = config;
    // A null transport means a new ApacheHttpTransport; the initializer gives each request a JSON
    // parser, so parseAs() can map answers onto the model classes.
    this.requestFactory = (transport != null ? transport : new ApacheHttpTransport())
        .createRequestFactory(request -> request.setParser(new JsonObjectParser(JSON_FACTORY)));
    this.retryRequestExceptions = retryRequestExceptions;
  }

  @Override
  public void authenticate() {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("grant_type", "password");
    form.put("client_id", config.getString(AbstractSalesforceConnectorConfig.SALESFORCE_CONSUMER_KEY_CONF));
    form.put("client_secret",
        config.getPassword(AbstractSalesforceConnectorConfig.SALESFORCE_CONSUMER_SECRET_CONF).value());
    form.put("username", config.getString(AbstractSalesforceConnectorConfig.SALESFORCE_USERNAME_CONF));
    // The security token is appended to the password; with the default empty token this is the
    // bare password.
    form.put("password",
        config.getPassword(AbstractSalesforceConnectorConfig.SALESFORCE_PASSWORD_CONF).value()
            + config.getPassword(AbstractSalesforceConnectorConfig.SALESFORCE_PASSWORD_TOKEN_CONF).value());
    // Cleared before the token request so that send() posts it without an old bearer header; if
    // the request fails, the client is left with no token.
    this.accessToken = null;
    GenericJson token = send("POST", config.instanceUrl() + "/services/oauth2/token",
        new UrlEncodedContent(form), GenericJson.class);
    this.accessToken = (String) token.get("access_token");
    this.instanceUrl = (String) token.get("instance_url");
    log.info("Authenticated as {} at {}", form.get("username"), this.instanceUrl);
  }

  @Override
  public String accessToken() {
    return accessToken;
  }

  @Override
  public String instanceUrl() {
    return instanceUrl;
  }

  @Override
  public List<ApiVersion> apiVersions() {
    ApiVersion[] versions = send("GET", instanceUrl + "/services/data/", null, ApiVersion[].class);
    // Versions are compared as numbers, not strings: as strings "9.0" would sort above "62.0", but
    // numerically 62.0 comes first.
    return Arrays.stream(versions)
        .sorted(Comparator.comparing((ApiVersion v) -> new BigDecimal(v.version())).reversed())
        .collect(Collectors.toList());
  }

  @Override
  public void apiVersion(ApiVersion apiVersion) {
    // Stores only the version text, which dataUrl() then prefixes with v.
    this.apiVersion = apiVersion.version();
  }

  @Override
  public Pair<SObjectMetadata, SObjectDescriptor> getSFObjectInfo(String name) {
    // Finds the name by an exact, case-sensitive match in the global object list before fetching
    // the describe.
    SObjectMetadata metadata = send("GET", dataUrl("sobjects/"), null, GlobalDescribe.class)
        .sobjects.stream()
        .filter(m -> name.equals(m.name()))
        .findFirst()
        .orElse(null);
    // An object missing from the list has no describe either (Salesforce answers 404).
    SObjectDescriptor descriptor = metadata == null ? null
        : send("GET", dataUrl("sobjects/" + name + "/describe/"), null, SObjectDescriptor.class);
    return Pair.of(metadata, descriptor);
  }

  @Override
  public List<PushTopic> pushTopics() {
    GenericUrl url = new GenericUrl(dataUrl("query"));
    // GenericUrl encodes the SOQL text as the q query parameter.
    url.set("q", PUSH_TOPIC_QUERY);
    return send("GET", url, null, PushTopicQueryResult.class).records;
  }

  @Override
  public void pushTopic(PushTopic pushTopic) {
    // Write calls pass a null type to send(), so the answer body is never parsed.
    send("POST", dataUrl("sobjects/PushTopic/"), new JsonHttpContent(JSON_FACTORY, pushTopic), null);
  }

  @Override
  public void insertSObject(String type, Map<String, Object> body) {
    send("POST", dataUrl("sobjects/" + type + "/"), new JsonHttpContent(JSON_FACTORY, body), null);
  }

  @Override
  public void updateSObject(String type, String id, Map<String, Object> body) {
    send("PATCH", objectUrl(type, id), new JsonHttpContent(JSON_FACTORY, body), null);
  }

  @Override
  public void upsertSObject(String type, String idField, String idValue, Map<String, Object> body) {
    send("PATCH", objectUrl(type, idField, idValue), new JsonHttpContent(JSON_FACTORY, body), null);
  }

  @Override
  public void deleteSObject(String type, String id) {
    send("DELETE", objectUrl(type, id), null, null);
  }

  @Override
  public void deleteSObjectExternalId(String type, String idField, String idValue) {
    send("DELETE", objectUrl(type, idField, idValue), null, null);
  }

  private String dataUrl(String path) {
    // Needs authenticate() and apiVersion(...) first; for example, version 62.0 and path "query"
    // give {instanceUrl}/services/data/v62.0/query.
    return String.format("%s/services/data/v%s/%s", instanceUrl, apiVersion, path);
  }

  /**
   * Appends the type and each key as separate path segments, which GenericUrl escapes when built;
   * ("Lead", "Email__c", "x") addresses .../sobjects/Lead/Email__c/x.
   */
  private GenericUrl objectUrl(String type, String... keys) {
    GenericUrl url = new GenericUrl(dataUrl("sobjects"));
    url.getPathParts().add(type);
    url.getPathParts().addAll(Arrays.asList(keys));
    return url;
  }

  private <T> T send(String method, String url, HttpContent content, Class<T> type) {
    return send(method, new GenericUrl(url), content, type);
  }

  /**
   * Sends one request and parses the answer as type (nothing when type is null). I/O errors are
   * retried within the retry budget when the client was built to retry them.
   */
  private <T> T send(String method, GenericUrl url, HttpContent content, Class<T> type) {
    // A fresh counter for each call gives each request its own time budget; null turns retries
    // off.
    RetryCounter counter = !retryRequestExceptions ? null : RetryCounter.usingExponentialJitter(
        config.getLong(AbstractSalesforceConnectorConfig.REQUEST_MAX_RETRIES_TIME_MS_CONF),
        TimeUnit.MILLISECONDS);
    while (true) {
      try {
        // Built anew on each attempt, so a retry reads the current accessToken.
        HttpRequest request = requestFactory.buildRequest(method, url, content);
        if (accessToken != null) {
          request.getHeaders().setAuthorization("Bearer " + accessToken);
        }
        HttpResponse response = request.execute();
        try {
          // disconnect() in finally releases the connection whether parsing succeeds or throws; a
          // null type skips reading the body.
          return type == null ? null : response.parseAs(type);
        } finally {
          response.disconnect();
        }
      } catch (HttpResponseException e) {
        throw new ConnectException(String.format("%s %s failed: %d %s", method, url.build(),
            e.getStatusCode(), e.getContent()), e);
      } catch (IOException e) {
        if (counter != null) {
          log.warn("{} {} failed, retrying: {}", method, url.build(), e.toString());
          try {
            // Sleeps for the next backoff and loops; once the budget is spent it throws, and the
            // IOException is then rethrown below as a ConnectException.
            counter.backoffAfterFailedAttempt();
            continue;
          } catch (RetryCounter.RetryCounterException retryEx) {
            log.warn("Retry time for {} {} is spent", method, url.build());
          }
        }
        throw new ConnectException(String.format("%s %s failed: %s", method, url.build(), e), e);
      }
    }
  }

  public static class GlobalDescribe {
    @Key
    List<SObjectMetadata> sobjects;
  }

  /**
   * Holds the records array of a SOQL query answer; other keys of the answer are ignored.
   */
  public static class PushTopicQueryResult {
    @Key
    List<PushTopic> records;
  }
}
