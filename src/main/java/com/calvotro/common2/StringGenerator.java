package com.calvotro.common2;

/**
 * Gives the text of a string resource, possibly in more than one language.
 */
public interface StringGenerator {
  String getString(int resId);

  String getString(int resId, Object... formatArgs);
}
