/*
 * Stand-in for the maker's validators library, which can't be had here.
 */
package io.confluent.connect.utils.validators;

import java.util.List;

import org.apache.kafka.common.config.ConfigDef;

public class Validators {
  public static ConfigDef.Validator oneOf(List<String> values) {
    return ConfigDef.ValidString.in(values.toArray(new String[0]));
  }
}
