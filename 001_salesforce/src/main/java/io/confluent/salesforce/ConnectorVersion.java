package io.confluent.salesforce;

/**
 * The plug-in's version, from the jar's manifest.
 */
public class ConnectorVersion {
  public static String version() {
    String version = ConnectorVersion.class.getPackage().getImplementationVersion();
    return version != null ? version : "unknown";
  }
}
