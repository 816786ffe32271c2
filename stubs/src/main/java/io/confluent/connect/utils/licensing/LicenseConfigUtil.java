/*
 * Stand-in for the maker's licensing library, which can't be had here. It defines the licence
 * setting and builds the licence manager stand-in, which refuses every licence.
 */
package io.confluent.connect.utils.licensing;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class LicenseConfigUtil {
  public static final String LICENSE_CONF = "license";

  public static ConfigDef addToConfigDef(ConfigDef configDef) {
    return configDef.define(LICENSE_CONF, ConfigDef.Type.PASSWORD, "", ConfigDef.Importance.LOW,
        "The licence key for the connector.");
  }

  public static ConnectLicenseManager createLicenseManager(AbstractConfig config) {
    return new ConnectLicenseManager(config.getPassword(LICENSE_CONF).value());
  }
}
