/*
 * Defines one public static separator string shared as a constant.
 */
package io.zennenex.sync.common;

public class constant {
  public static String SPLIT_SYMBOL = "|";
}
