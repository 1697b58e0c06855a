package com.calvotro.stubs.apps;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the metrics app (package and authority com.calvotro.metrics), for the tests and the
 * start run only (stubs/; not part of the app). Its provider keeps the points apps record: a
 * counter's insert sets its value, an update adds to it; each timer insert is one recorded duration.
 * A query lists a table's rows (name, value, tags). install(context) installs the app's package,
 * which the engine looks for before it sends metrics, and registers the provider.
 */
public class MetricsProvider extends ContentProvider {

  public static final String AUTHORITY = "com.calvotro.metrics";

  private final Map<String, Object[]> counters = new LinkedHashMap<>();
  private final List<Object[]> timers = new ArrayList<>();

  public static MetricsProvider install(Context context) {
    PackageInfo app = new PackageInfo();
    app.packageName = AUTHORITY;
    app.applicationInfo = new ApplicationInfo();
    app.applicationInfo.packageName = AUTHORITY;
    shadowOf(context.getPackageManager()).installPackage(app);
    return Robolectric.setupContentProvider(MetricsProvider.class, AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    Object[] row = { values.getAsString("name"), values.getAsLong("value"), values.getAsString("tags") };
    if (row[0] == null || row[1] == null) {
      throw new IllegalArgumentException("a point needs its name and value: " + values);
    }
    if (isCounters(uri)) {
      counters.put((String) row[0], row);
    } else {
      timers.add(row);
    }
    return Uri.withAppendedPath(uri, (String) row[0]);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    if (!isCounters(uri)) {
      throw new IllegalArgumentException("only counters are added to: " + uri);
    }
    Object[] row = counters.get(values.getAsString("name"));
    if (row == null) {
      insert(uri, values);
    } else {
      row[1] = (Long) row[1] + values.getAsLong("value");
      if (values.containsKey("tags")) {
        row[2] = values.getAsString("tags");
      }
    }
    return 1;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor rows = new MatrixCursor(new String[] { "name", "value", "tags" });
    for (Object[] row : isCounters(uri) ? new ArrayList<>(counters.values()) : timers) {
      rows.addRow(row);
    }
    return rows;
  }

  private static boolean isCounters(Uri uri) {
    String table = uri.getLastPathSegment();
    if (!"counters".equals(table) && !"timers".equals(table)) {
      throw new IllegalArgumentException("unknown table: " + uri);
    }
    return "counters".equals(table);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
