package com.calvotro.content;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvotro.content.sync.ContentShim;
import com.calvotro.content.sync.SyncTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * A model representation of a ContentProvider. The Schema model can be cast into any number of
 * useful representations at which time it should become immutable.
 */
public class Schema {
    private static final String TAG = Schema.class.getSimpleName();

    /**
     * A statement to execute on the database.
     */
    public static interface Migration {
        void execute(SQLiteDatabase db);
    }

    /**
     * An {@link Migration} that should only execute during upgrades to the specified
     * version in the schema. Implement this class to ensure that a particular statement
     * is only executed when applicable. That is, if an {@code UpgradeMigration} is added
     * to a table by some future version ({@code v2}) of a schema, and an installation
     * steps immediately from  {@code N -> v3}, the added {@code UpgradeMigration} should
     * <em>not</em> execute because the table in query does not present yet.
     */
    public static interface UpgradeMigration {
        /**
         * Whether or not this statement should execute in a scenario where the database
         * is upgraded from <code>oldVersion</code> to <code>newVersion</code>.
         */
        boolean isApplicableTo(int oldVersion, int newVersion);
    }

    /**
     * Equality and hash code use only the SQL text, so two statements with the same text are
     * interchangeable in collections.
     */
    public static class Statement implements Migration {
        protected final String mStatement;

        public Statement(String statement) {
            this.mStatement = statement;
        }

        @Override
        public void execute(SQLiteDatabase db) {
            db.execSQL(mStatement);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Statement && mStatement.equals(((Statement) o).mStatement);
        }

        @Override
        public int hashCode() {
            return mStatement.hashCode();
        }
    }

    /**
     * An ALTER TABLE ... ADD COLUMN that runs only if the table already existed at the old
     * version. For example, with a table appearing in version 2 and a column in version 4, an
     * upgrade from 3 to 4 runs the ALTER (2 <= 3), but an upgrade from 1 to 4 skips it (2 > 1).
     * The table's CREATE TABLE statement already lists every column, including this one.
     */
    public static class AddColumnMigration extends Statement implements UpgradeMigration {
        private Table mTable;

        public AddColumnMigration(String statement, Table table) {
            super(statement);
            this.mTable = table;
        }

        @Override
        public boolean isApplicableTo(int oldVersion, int newVersion) {
            // newVersion only appears in the log message; the decision depends on oldVersion
            // alone.
            final boolean result = mTable.getAppearsInVersion() <= oldVersion;

            Log.i(TAG, String.format(Locale.US,
                    "Migration: %s on table: %s (appears in version: %d), is applicable? %b to upgrade %d ---> %d",
                    mStatement, mTable.getViewName(), mTable.getAppearsInVersion(),
                    result, oldVersion, newVersion));

            return result;
        }
    }

    /**
     * Type-safe builder for schema models. Note that a schema that ends up creating a table "foo"
     * will expose content at the uri path "foo" and the uri path "foo/#". Administrators should
     * name tables as plural and imply the singular with the adjunction of "/#" to the path.
     */
    public static class Builder {
        /**
         * build() and getSchema() return this same instance, so any builder call made afterwards
         * still changes the returned schema.
         */
        private final Schema mSchema;

        public Builder(String authority, int version) {
            this.mSchema = new Schema(authority, version);
        }

        public Schema getSchema() {
            return mSchema;
        }

        /**
         * Adds an initialization statement (e.g. a trigger) to the schema being built.
         */
        public Builder initializer(String init) {
            return initializer(new Statement(init));
        }

        public Builder initializer(Migration init) {
            mSchema.executeOnCreate(init);
            return this;
        }

        /**
         * Adds a migration statement which is to be executed in the given version.
         */
        public Builder migration(int version, String stmt) {
            return migration(version, new Statement(stmt));
        }

        public Builder migration(int version, Migration stmt) {
            mSchema.executeOnUpgradeTo(version, stmt);
            return this;
        }

        /**
         * Both names are quoted with escapeId, so names containing quotes or spaces are passed
         * through literally.
         */
        public Builder renameTable(int version, String previousName, String newName) {
            return migration(version, String.format(Locale.US,
                    "ALTER TABLE %s RENAME TO %s",
                    Schema.escapeId(previousName),
                    Schema.escapeId(newName)));
        }

        /**
         * Add a new relation to the schema under construction.
         */
        public TableBuilder createTable(String name) {
            // Defaults: the table is synced and appears in version 1, so no ALTER migrations are
            // generated for its columns.
            return createTable(name, 1);
        }

        /**
         * Add a new relation to the schema under consturction.
         */
        public TableBuilder createTable(String name, int appearsInVersion) {
            return createTable(name, true, appearsInVersion);
        }

        /**
         * Add a new relation to the schema under construction.
         */
        public TableBuilder createTable(String name, boolean sync) {
            return createTable(name, sync, 1);
        }

        /**
         * Add a new relation to the schema under construction.
         */
        public TableBuilder createTable(String name, boolean sync, int appearsInVersion) {
            final Table table;

            // Only tables created with sync true are SyncTable instances. The TableBuilder methods
            // shim, cacheOnColumnFor, dropCacheOnInsert and dropCachedPending cast to SyncTable,
            // so they throw ClassCastException on a non-sync table.
            if (sync) table = new SyncTable(mSchema.getAuthority(), name, appearsInVersion);
            else table = new Table(mSchema.getAuthority(), name, appearsInVersion);

            // Registering happens before any columns are added, so a duplicate name throws here
            // and no TableBuilder is returned.
            mSchema.addView(table);
            return new TableBuilder(table);
        }

        public SelectBuilder createSelect(String name) {
            final Select select = new Select(mSchema.getAuthority(), name);
            mSchema.addView(select);
            return new SelectBuilder(select);
        }

        /**
         * Finalize the schema and return it.
         */
        public Schema build() {
            return mSchema;
        }

        /**
         * Handles configuring a read-only SQL relation.
         */
        public final class SelectBuilder {

            private final Select mSelect;
            private String mFromView;
            private StringBuilder mFromClause;

            private SelectBuilder(Select select) {
                this.mSelect = select;
            }

            /**
             * Every view named in a select must already be in the schema, so tables must be
             * created before the selects that read them.
             */
            private void checkView(String view) {
                if (mSchema.getView(view) == null)
                    throw new IllegalArgumentException("cannot join view before it is declared");
            }

            /**
             * Add a projection term, using {@code expr} with the output being aliased as
             * the specified column name.
             */
            public SelectBuilder column(String output, String view, String colname) {
                checkView(view);

                // The projection key is the output alias and the value is the full expression. For
                // example, column("total", "orders", "amt") maps "total" to "orders"."amt" AS
                // "total". Repeating an output name throws.
                mSelect.setProjection(output, joinColumn(view, colname) + " AS " + escapeId(output));
                return this;
            }

            public SelectBuilder count(String output, String view, String colname) {
                checkView(view);

                mSelect.setProjection(output,
                        "COUNT(" + joinColumn(view, colname) + ") AS " + escapeId(output));
                return this;
            }

            public SelectBuilder from(String view) {
                checkView(view);

                mFromView = view;
                // from() must come before join(), because join() appends to this builder. Calling
                // from() again discards any joins added so far.
                mFromClause = new StringBuilder(escapeId(view));
                mSelect.setTables(mFromClause.toString());
                return this;
            }

            public SelectBuilder join(String type, String view, String... ons) {
                checkView(view);

                // The join type is inserted into the SQL unquoted, so only these four exact
                // strings are accepted.
                if (!Arrays.asList("LEFT", "LEFT OUTER", "INNER", "CROSS").contains(type))
                    throw new IllegalArgumentException("unrecognized join type: " + type);

                mFromClause.append(" " + type + " JOIN " + escapeId(view));

                // ons holds column pairs: the left column belongs to the FROM view and the right
                // column to the joined view. For example, from("a") with join("INNER", "b", "x",
                // "y", "p", "q") gives ON ("a"."x"="b"."y") AND ("a"."p"="b"."q"). An empty ons
                // adds no ON clause.
                if (ons.length % 2 != 0) throw new IllegalArgumentException("expected ON ... = ...");
                if (ons.length > 0) {
                    mFromClause.append(" ON ");
                    for (int i = 0; i < ons.length; i += 2) {
                        if (i > 0) mFromClause.append(" AND ");
                        mFromClause.append('(');
                        mFromClause.append(joinColumn(mFromView, ons[i]));
                        mFromClause.append('=');
                        mFromClause.append(joinColumn(view, ons[i + 1]));
                        mFromClause.append(')');
                    }
                }

                // The select is updated after every join, so it always holds the complete clause
                // built so far.
                mSelect.setTables(mFromClause.toString());
                return this;
            }

            public SelectBuilder groupBy(String view, String colname) {
                // Each call replaces the previous GROUP BY. The view is not checked against the
                // schema here.
                mSelect.setGroupBy(escapeId(view) + "." + escapeId(colname));
                return this;
            }

            public Builder endSelect() {
                return Builder.this;
            }
        }

        /**
         * Handles configuring a table relation.
         */
        public final class TableBuilder {

            /* This statement will be added when endTable is called. */
            private final StringBuilder mStatement = new StringBuilder();
            private final List<Statement> mIndexStmts = new ArrayList<Statement>();
            private final Table mTable;

            /**
             * The CREATE TABLE text is accumulated as columns are added and is closed only by
             * endTable().
             */
            private TableBuilder(Table table) {
                this.mTable = table;

                mStatement.append("CREATE TABLE IF NOT EXISTS ");
                mStatement.append(escapeId(mTable.getViewName()));
                mStatement.append(" (");

                // create identity column immediately
                column(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            }

            /**
             * Add a URI column which is used to identify an object. These should be
             * UUIDv4-generated version 4 universally unique strings.
             */
            public TableBuilder uuid(String name) {
                // The key column is always part of the base CREATE TABLE and never gets an ALTER
                // migration. It becomes the lookup column for Table.getIdByKey.
                column(1, name, "TEXT UNIQUE NOT NULL");
                mTable.setKeyColumn(name);
                return this;
            }

            /**
             * Add a column to this relation.
             */
            public TableBuilder column(int appearsInVersion, String name, String definition) {
                // Column names are tracked through the projection map, which maps each column to
                // itself. This rejects duplicates, including a second "_id".
                if (mTable.getProjection(name) != null)
                    throw new IllegalArgumentException("duplicate column: " + name);

                mTable.setProjection(name, name);

                // "_id" is always the first column (added by the constructor), so every other
                // column needs a leading comma.
                if (!name.equals("_id")) mStatement.append(',');

                mStatement.append(' ');
                mStatement.append(escapeId(name));
                mStatement.append(' ');
                mStatement.append(definition);

                // Only migrate when we're appearing in a later version than the base (i.e. version 1)
                if (appearsInVersion > 1) {
                    // The column also goes into CREATE TABLE above, so new databases get it there.
                    // The ALTER serves databases created before appearsInVersion, and
                    // AddColumnMigration filters it by the table's own version.
                    mSchema.executeOnUpgradeTo(appearsInVersion,
                            new AddColumnMigration(String.format(Locale.US,
                                    "ALTER TABLE %s ADD COLUMN %s %s",
                                    escapeId(mTable.getViewName()),
                                    escapeId(name),
                                    definition), mTable));
                }

                return this;
            }

            /**
             * Add an additional constraint onto this relation.
             */
            public TableBuilder constraint(String definition, String conflict,
                    String column, String... columns) {
                // The definition and conflict clause are inserted verbatim, while the column names
                // are quoted. For example, constraint("UNIQUE", "REPLACE", "a", "b") appends ,
                // UNIQUE ( "a", "b" ) ON CONFLICT REPLACE.
                mStatement.append(", " + definition + " ( ");
                mStatement.append(escapeId(column));
                for (String other : columns) {
                    mStatement.append(", ");
                    mStatement.append(escapeId(other));
                }
                mStatement.append(" )");

                if (conflict != null) {
                    mStatement.append(" ON CONFLICT ");
                    mStatement.append(conflict);
                }

                return this;
            }

            public TableBuilder defaultProjection(String[] projection) {
                mTable.setDefaultProjection(projection);
                return this;
            }

            /**
             * Defines an index on this relation's content. Note that if an index
             * is defined on a table, and <i>the {@code appearsInVersion} is already populated with
             * rows</i>, then data will be migrated. This means that its possible to define the
             * index but lock the application out for some duration of time as a single transaction
             * inserts the rows into the index. This may render the application unable to read or
             * write for some duration  in time (e.g. 30 seconds). Usually saner to use a pre-
             * populated index or create an application-level migration instead.
             *
             * @param appearsInVersion which version does this index appear in?
             * @param unique is the index unique (i.e. do not allow duplicate values)?
             * @param colOrderPairs pairs of col name, ordering (e.g. 'col1', 'ASC', 'col2', 'DESC')
             */
            public TableBuilder index(int appearsInVersion, boolean unique, String... colOrderPairs) {
                if (colOrderPairs.length == 0 && colOrderPairs.length % 2 != 0)
                    throw new IllegalArgumentException(
                            "expected one or more column-ordering pairs (order may be null)");

                // The index name is built from the table and column names only. For example, table
                // "orders" with ("a", "ASC", "b", null) gives orders_a_b_ndx. A second index on
                // the same columns gets the same name, and IF NOT EXISTS turns its creation into a
                // no-op.
                final StringBuilder ndxName = new StringBuilder(mTable.getViewName());
                for (int i = 0; i < colOrderPairs.length; i += 2) {
                    ndxName.append('_');
                    ndxName.append(colOrderPairs[i]);
                }
                ndxName.append("_ndx");

                // Build statement
                final StringBuilder stmt = new StringBuilder("CREATE");
                if (unique) stmt.append(" UNIQUE");
                stmt.append(" INDEX IF NOT EXISTS ");
                stmt.append(escapeId(ndxName.toString()));
                stmt.append(" ON ");
                stmt.append(escapeId(mTable.getViewName()));
                stmt.append(" ( ");
                for (int i = 0; i < colOrderPairs.length; i += 2) {
                    if (i > 0) stmt.append(", ");
                    stmt.append(escapeId(colOrderPairs[i]));
                    // A null ordering leaves the column without ASC or DESC.
                    if (colOrderPairs[i + 1] != null) {
                        stmt.append(' ');
                        stmt.append(colOrderPairs[i + 1]);
                    }
                }
                stmt.append(" )");

                final String result = stmt.toString();

                // Add it to our index statements
                mIndexStmts.add(new Statement(result));
                // Place it as an upgrade migration
                mSchema.executeOnUpgradeTo(appearsInVersion, result);

                return this;
            }

            /**
             * Form a join view that is an identity map for this relation.
             * The resulting join relation will be stored in the schema
             * under the name 'joinView' and will have all columns projected.
             */
            public LeafJoinBuilder joinManyToOne(String joinView) {
                return new LeafJoinBuilder(joinView);
            }

            public TableBuilder shim(ContentShim shim) {
                ((SyncTable) mTable).setContentShim(shim);
                return this;
            }

            public TableBuilder cacheOnColumnFor(String column, long time, TimeUnit timeUnit) {
                ((SyncTable) mTable).setCacheColumnAndMillis(column, timeUnit.toMillis(time));
                return this;
            }

            public TableBuilder dropCacheOnInsert(boolean drop) {
                ((SyncTable) mTable).setDropCacheOnInsert(drop);
                return this;
            }

            public TableBuilder dropCachedPending(boolean drop) {
                ((SyncTable) mTable).setDropCachedPending(drop);
                return this;
            }

            /**
             * Finish this relation's configuration and return to schema building.
             */
            public Builder endTable() {
                // Working on a copy leaves mStatement unchanged. Until endTable() is called, the
                // table is registered as a view but has no CREATE TABLE statement and no index
                // statements in the schema.
                final StringBuilder statement = new StringBuilder(mStatement).append(" )");
                mSchema.executeOnCreate(statement.toString());
                mSchema.addIndexStmts(mIndexStmts);
                return Builder.this;
            }

            public final class LeafJoinBuilder {

                private final Select mJoinView;

                private LeafJoinBuilder(String joinView) {
                    /**
                     * Our crazy hack here to accomplish building a select on best
                     * effort. We copy our column definitions from the underlying table,
                     * so that 1tm accesses can emulate SQL columns.
                     */
                    mJoinView = new Select(mSchema.getAuthority(), joinView);
                }

                /**
                 * Builds a join from the join view to this table, projecting every column of this
                 * table under its own name. Only columns added before this call are copied. A
                 * second call throws, because the projection names would repeat.
                 */
                public LeafJoinBuilder onColumns(String... cols) {
                    final String joinViewName = mJoinView.getViewName();
                    final String baseViewName = mTable.getViewName();

                    final SelectBuilder selectBuilder =
                            new SelectBuilder(mJoinView).from(joinViewName)
                                    .join("INNER", baseViewName, cols);

                    for (String proj : mTable.getProjectionMap().values())
                        selectBuilder.column(proj, baseViewName, proj);

                    selectBuilder.endSelect();

                    return this;
                }

                /**
                 * Add the given relation to the schema under the given path.
                 */
                public LeafJoinBuilder atUriPath(String path) {
                    ((Select) mSchema.getView(mJoinView.getViewName()))
                            .setRelation(path, mJoinView);
                    return this;
                }

                public TableBuilder endJoin() {
                    return TableBuilder.this;
                }
            }
        }
    }

    private final String mAuthority;
    private final int mVersion;
    /**
     * LinkedHashMap keeps views in declaration order for getViews and getViewNames.
     */
    private final Map<String, View> mViews = new LinkedHashMap<>();
    private final List<Migration> mCreateStmts = new ArrayList<Migration>();
    /**
     * Sorted by version, so upgrade migrations run in ascending version order and, within one
     * version, in the order they were added.
     */
    private final NavigableMap<Integer, List<Migration>> mUpgradeStmts =
            new TreeMap<Integer, List<Migration>>();
    private final List<Statement> mIndexStmts = new ArrayList<Statement>();

    public Schema(String authority, int version) {
        mAuthority = authority;
        mVersion = version;
    }

    /**
     * Return the authority for the model (e.g. com.calvotro.content.foo)
     */
    public String getAuthority() {
        return mAuthority;
    }

    /**
     * Get the current version of the contract. Note that the contract version may differ
     * from the table definition versions. The version specified in the contract <i>only</i>
     * determines what '1 version of the schema' means. This number alone sets the maximum
     * version for any tables (i.e. a table can appear in version nine of ten but not eleven
     * of ten).
     *
     * @see android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper
     */
    public int getVersion() {
        return mVersion;
    }

    public View getView(String name) {
        return mViews.get(name);
    }

    public List<View> getViews() {
        return new ArrayList<View>(mViews.values());
    }

    /**
     * Returns the names of all views in the schema.
     */
    public List<String> getViewNames() {
        return new ArrayList<String>(mViews.keySet());
    }

    /**
     * Add a new view within the schema. If the view already exists,
     * throws {@link IllegalArgumentException}.
     */
    public void addView(View view) {
        if (mViews.containsKey(view.getViewName()))
            throw new IllegalArgumentException("duplicate view: " + view.getViewName());
        mViews.put(view.getViewName(), view);
    }

    /**
     * Set a view in the schema. If the view already exists,
     * overwrites it.
     */
    public void setView(String name, View view) {
        mViews.put(name, view);
    }

    public void executeOnCreate(String statement) {
        executeOnCreate(new Statement(statement));
    }

    public void executeOnCreate(Migration stmt) {
        mCreateStmts.add(stmt);
    }

    public void executeOnUpgradeTo(int version, String statement) {
        executeOnUpgradeTo(version, new Statement(statement));
    }

    public void executeOnUpgradeTo(int version, Migration stmt) {
        final List<Migration> stmts = getMigrationsForVersion(version);
        stmts.add(stmt);
    }

    public List<Migration> getMigrationsForCreate() {
        return new ArrayList<>(mCreateStmts);
    }

    /**
     * The range is exclusive of oldVersion and inclusive of newVersion. For example, 2 -> 4
     * returns the migrations of versions 3 and 4. When oldVersion equals newVersion the result is
     * empty.
     */
    public List<Migration> getMigrationsForUpgrade(int oldVersion, int newVersion) {
        final List<Migration> stmts = new ArrayList<Migration>();
        final Map<Integer, List<Migration>> versions = mUpgradeStmts
                .tailMap(oldVersion, false)
                .headMap(newVersion, true);
        for (List<Migration> stmt : versions.values()) {
            stmts.addAll(stmt);
        }
        return stmts;
    }

    List<Migration> getMigrationsForVersion(int version) {
        // The list is created on first use, so every version that has migrations maps to a mutable
        // list.
        List<Migration> stmts = mUpgradeStmts.get(version);
        if (stmts == null) {
            stmts = new ArrayList<Migration>();
            mUpgradeStmts.put(version, stmts);
        }
        return stmts;
    }

    /**
     * Embedded double quotes are doubled. For example, a"b becomes "a""b".
     */
    public static String escapeId(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Embedded single quotes are doubled. For example, it's becomes 'it''s'.
     */
    public static String escapeValue(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public static String joinColumn(String tbl, String col) {
        return escapeId(tbl) + "." + escapeId(col);
    }

    public static String whereEqual(String col, String val) {
        return escapeId(col) + "=" + escapeValue(val);
    }

    /**
     * Returns null when no clauses are given. DatabaseUtils.concatenateWhere skips empty parts and
     * otherwise joins them as (x) AND (y).
     */
    public static String concatenateWhere(String... wheres) {
        String conjunct = null;
        for (String where : wheres) {
            conjunct = DatabaseUtils.concatenateWhere(conjunct, where);
        }
        return conjunct;
    }

    /**
     * Executes the table creation statements of this schema on the specified
     * database.
     */
    public void createTables(SQLiteDatabase db) {
        // Create statements run in the order they were added, so triggers added as initializers
        // run only after the tables declared before them.
        for (Migration create : getMigrationsForCreate()) {
            create.execute(db);
        }

        // Index statements run only on a database whose version is still 0, as a new database
        // reports. Otherwise indexes are expected to come from the upgrade migrations.
        if (db.getVersion() != 0) return;

        for (Statement create : mIndexStmts) {
            create.execute(db);
        }
    }

    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Migration upgrade : getMigrationsForUpgrade(oldVersion, newVersion)) {

            // Only UpgradeMigrations can decline to run; every other migration in the version
            // range always executes.
            if (upgrade instanceof UpgradeMigration) {
                if (((UpgradeMigration) upgrade).isApplicableTo(oldVersion, newVersion)) {
                    upgrade.execute(db);
                }
            } else {
                upgrade.execute(db);
            }
        }
    }

    /**
     * The statements are appended in table order, and repeated calls accumulate them.
     */
    public void addIndexStmts(List<Statement> indexStmts) {
        this.mIndexStmts.addAll(indexStmts);
    }
}
