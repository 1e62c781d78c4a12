package net.evlebex.commons.data.utils;

import java.util.Properties;

public final class PropertyUtil {

  /**
   * Settings that are not handed in come from the system properties.
   */
  public static Properties loadProperties() {
    return System.getProperties();
  }

  private PropertyUtil() {}
}
