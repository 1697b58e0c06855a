/*
 * Builds SQLite selection strings with ? placeholders together with matching argument arrays, so
 * values go in as bound arguments. Static factories create single conditions, and and() joins two
 * clauses, joining their arguments in placeholder order.
 */
package com.calvotro.engine;

import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates the issues with SQLite WHERE-based queries and the associated parameterization.
 *
 */
public class WhereClause {
  /**
   * Selection text; null only for empty().
   */
  public final String where;
  public final String[] whereArgs;

  private WhereClause(String where, String[] whereArgs) {
    this.where = where;
    this.whereArgs = whereArgs;
  }

  /**
   * Null selection and arguments, which Android query calls treat as no filter; and() reads both
   * argument arrays, so it expects clauses built by the other factories.
   */
  public static WhereClause empty() {
    return new WhereClause(null, null);
  }//empty

  public static WhereClause equal(String field, int value) {
    return equal(field, Integer.toString(value));
  }//equal

  public static WhereClause equal(String field, String value) {
    String where = field + "=?";
    String[] whereArgs = new String[]{value};
    return new WhereClause(where,whereArgs);
  }//equal

  public static WhereClause like(String field, String value) {
    String where = field + " LIKE ?";
    String[] whereArgs = new String[]{value};
    return new WhereClause(where,whereArgs);
  }

  public static WhereClause greater(String field, int value) {
    String where = field + ">?";
    String[] whereArgs = new String[]{String.valueOf(value)};
    return new WhereClause(where,whereArgs);
  }

  public static <T> WhereClause in(String field, T... inList) {
    return in(false, field, inList);
  }//in

  public static <T> WhereClause in(boolean not, String field, List<T> inList) {
    return in(not, field, inList.toArray(new Object[inList.size()]));
  }

  /**
   * For not=true, field "id" and values 1, 2, 3 this gives "id NOT  IN (?,?,?)" with arguments
   * "1","2","3". Each element is turned into a string with toString, so none may be null. A null
   * list gives "id IN ()" with no arguments.
   */
  public static <T> WhereClause in(boolean not, String field, T... inList) {
    StringBuilder buf = new StringBuilder(field);
    String[] whereArgs = new String[0];
    if (not) {
      buf.append(" NOT ");
    }
    buf.append(" IN (");
    if (inList != null) {
      whereArgs = new String[inList.length];
      for(int i=0;i<inList.length;i++) {
        buf.append("?");
        if (i<inList.length-1) {
          buf.append(",");
        }
        whereArgs[i] = inList[i].toString();
      }
    }
    buf.append(")");
    return new WhereClause(buf.toString(), whereArgs);
  }//in


  public WhereClause and(WhereClause clause) {
    String where = this.where + " AND " + clause.where;
    // For "a=?" with ["1"] and "b>?" with ["2"], the result is "a=? AND b>?" with ["1","2"]. This
    // clause's arguments are copied first to line up with the placeholders, and no parentheses are
    // added.
    String[] whereArgs = new String[this.whereArgs.length + clause.whereArgs.length];
    System.arraycopy(this.whereArgs, 0, whereArgs,                0,                this.whereArgs.length);
    System.arraycopy(clause.whereArgs,  0, whereArgs, this.whereArgs.length, clause.whereArgs.length);
    return new WhereClause(where, whereArgs);
  }//and

  @Override public String toString() {
    return "WhereClause{" +
        "where='" + where + '\'' +
        ", whereArgs=" + Arrays.toString(whereArgs) +
        '}';
  }


}
