/*
 * Builds a ContentResolver selection with ? placeholders and the matching argument list in the
 * same order. column appends " name", equal appends "=?" and stores the value, and and() adds "
 * AND" only after something is there. Example:
 * column("uuid").equal("a").and().column("mac").equal("b") gives " uuid=? AND mac=?" with args
 * ["a","b"].
 */
package com.calvotro.engine.printer;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder {
  private final StringBuilder selection = new StringBuilder();
  private final List<String> args = new ArrayList<String>();

  public QueryBuilder column(String name) {
    selection.append(" " + name);
    return this;
  }

  public QueryBuilder equal(String value) {
    selection.append("=?");
    args.add(value);
    return this;
  }

  public QueryBuilder and() {
    if (selection.length() == 0) {
      return this;
    }
    selection.append(" AND");
    return this;
  }

  public String getSelection() {
    return selection.toString();
  }

  public String[] getSelectionArgs() {
    return args.toArray(new String[0]);
  }
}
