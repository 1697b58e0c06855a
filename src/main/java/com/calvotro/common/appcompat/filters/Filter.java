/*
 * Base for filters whose clone is public and returns a Filter.
 */
package com.calvotro.common.appcompat.filters;

public abstract class Filter implements Cloneable {
  public abstract Filter clone();
}
