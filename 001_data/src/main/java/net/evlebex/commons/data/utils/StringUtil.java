package net.evlebex.commons.data.utils;

import java.security.SecureRandom;

public final class StringUtil {
  private static final String SYMBOL_RANGE =
      "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Letters and digits drawn from a secure random source, fit for secrets and salts.
   */
  public static String generateRandomString(int length) {
    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      builder.append(SYMBOL_RANGE.charAt(RANDOM.nextInt(SYMBOL_RANGE.length())));
    }
    return builder.toString();
  }

  private StringUtil() {}
}
