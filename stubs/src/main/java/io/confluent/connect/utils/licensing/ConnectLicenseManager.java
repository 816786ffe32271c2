/*
 * Stand-in for the maker's licence manager, which can't be had here. It stands for a licence
 * server that can't be reached, so it refuses every licence, whatever is configured.
 */
package io.confluent.connect.utils.licensing;

import org.apache.kafka.connect.errors.ConnectException;

public final class ConnectLicenseManager {
  private final String license;

  ConnectLicenseManager(String license) {
    this.license = license;
  }

  public void registerOrValidateLicense() {
    throw new ConnectException(String.format(
        "The licence could not be validated: no licence server is reachable (licence %s).",
        license.isEmpty() ? "not set" : "set"));
  }
}
