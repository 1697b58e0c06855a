/*
 * Holds parallel arrays of column expressions and optional aliases, where an alias falls back to
 * its column. A fluent Builder collects SQL-style expressions, each optionally renamed by the as
 * call that follows it.
 */
package com.calvotro.content;

import java.util.ArrayList;
import java.util.Arrays;

public class Projection {

    private final String[] mColumns;
    private final String[] mAliases;

    /**
     * The arrays are kept as passed, so later changes by the caller show through; accessor methods
     * hand out copies.
     */
    public Projection(String[] columns, String[] aliases) {
        if (columns.length != aliases.length) {
            throw new IllegalArgumentException("projection columns and aliases have different lengths");
        }
        mColumns = columns;
        mAliases = aliases;
    }

    public String[] columns() {
        return Arrays.copyOf(mColumns, mColumns.length);
    }

    public String[] aliases() {
        return Arrays.copyOf(mAliases, mAliases.length);
    }

    public String column(int field) {
        return mColumns[field];
    }

    public String alias(int field) {
        String alias = mAliases[field];
        return (alias == null ? mColumns[field] : alias);
    }

    public int size() {
        return mColumns.length;
    }

    /**
     * All aliases start null, so each alias resolves to its column name.
     */
    public static Projection of(String... columns) {
        return new Projection(columns, new String[columns.length]);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private static final String[] EMPTY = new String[0];

        private ArrayList<String> mColumnsList = new ArrayList<String>();
        private ArrayList<String> mAliasesList = new ArrayList<String>();

        public Builder select(String expression) {
            mColumnsList.add(expression);
            mAliasesList.add(null);
            return this;
        }

        /**
         * Example: apply("MAX", "a", "b") selects "MAX(a,b)".
         */
        public Builder apply(String function, String arg0, String... argN) {
            StringBuilder expression = new StringBuilder(function);
            expression.append('(');
            expression.append(arg0);
            for (String argi : argN) {
                expression.append(',');
                expression.append(argi);
            }
            expression.append(')');
            return select(expression.toString());
        }

        public Builder count(String expression) {
            return apply("COUNT", expression);
        }

        /**
         * Renames only the most recent expression; calling it before any select gives index -1,
         * which ArrayList.set rejects.
         */
        public Builder as(String alias) {
            int i = mAliasesList.size() - 1;
            mAliasesList.set(i, alias);
            return this;
        }

        public Projection build() {
            return new Projection(mColumnsList.toArray(EMPTY), mAliasesList.toArray(EMPTY));
        }

    }

}
