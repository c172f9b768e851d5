package io.zennenex.sync.utils;

import java.util.List;

public class StringUtils {

  /**
   * True for null, empty and whitespace-only text, as commons-lang defines it.
   */
  public static boolean isBlank(String str) {
    return org.apache.commons.lang.StringUtils.isBlank(str);
  }

  /**
   * Joins the values with the separator, e.g. ["1", "a"] and "," give "1,a".
   */
  public static String zip(List<String> values, String separator) {
    // An empty list gives empty text, with no separator.
    return String.join(separator, values);
  }
}
