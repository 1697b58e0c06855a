/*
 * Lists the active merchant's queued tasks from the task-queue content provider and offers a
 * refresh action. The loader is restarted on every resume and destroyed on stop. Its cursor feeds
 * a SimpleCursorAdapter whose view binder formats the date and maps state codes to labels, and the
 * empty-state text shows when no rows come back.
 */
package com.calvotro.engine;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.UnstableCursorLoader;

import java.util.Date;

public class OfflineQueueActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>
{

  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.refresh_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(item.getItemId() == R.id.action_refresh)
    {
      // Refresh does not requery here; it starts the scheduled-task action in the engine package.
      startService(new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine"));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private static final String TASK_SELECTION = "state NOT IN (?,?,?)";
  /**
   * Rows whose state is 2, -2 or -3 are left out of the query, so the list holds only the other
   * states.
   */
  private static final String[] TASK_SELECTION_ARGS = new String[]{"2", "-2", "-3"};
  /**
   * The key passed to both restartLoader and destroyLoader; the two must agree.
   */
  private static final int TASKQUEUE_LOADER_ID = 80;
  SimpleCursorAdapter mAdapter;
  private TextView noItemsView;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.offline_order_activity);
    noItemsView = (TextView)findViewById(R.id.queueNoItems);
    // Columns map by position: modified_time to the date view, uri to the uri view and state to
    // the status view.
    mAdapter = new SimpleCursorAdapter(this, R.layout.task_queue_state_item, null,
        new String[] { "modified_time", "uri", "state" },
        new int[] { R.id.queueItemDate, R.id.queueItemUri, R.id.queueItemStatus }, 0);

    mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returning true marks the view as bound here. False leaves the default text binding,
        // which is what the uri column gets.
        switch (view.getId()) {
          case R.id.queueItemDate:
            // modified_time is read as epoch milliseconds for Date.
            if (view instanceof TextView) {
              ((TextView) view).setText(Utils.formatDateTime(new Date(cursor.getLong(columnIndex))));
            }
            return true;
          case R.id.queueItemStatus:
            if (view instanceof TextView) {
              String displayText = "";
              // Any state without a case here leaves the text empty.
              switch (cursor.getInt(columnIndex)) {
                case -1:
                  displayText = getString(R.string.queue_IN_QUEUE);
                  break;
                case 1:
                  displayText = getString(R.string.queue_PROCESSING);
                  break;
                case 0:
                  displayText = getString(R.string.queue_UNPROCESSED);
                  break;
                case 2:
                  displayText = getString(R.string.queue_SUCCESS);
                  break;
                case -2:
                  displayText = getString(R.string.queue_ABANDONED);
                  break;
              }
              ((TextView)view).setText(displayText);
            }
            return true;
          default:
            break;
        }
        return false;
      }
    });
    ListView listView = (ListView)findViewById(R.id.offlineQueueListView);
    listView.setAdapter(mAdapter);
  }

  @Override protected void onResume() {
    super.onResume();
    // Restarting rather than initializing makes each resume requery, which picks up a change of
    // active merchant.
    getLoaderManager().restartLoader(TASKQUEUE_LOADER_ID, null, this);
  }

  @Override public void onStop() {
    // Releases the loader while the activity is hidden; onResume creates it again.
    getLoaderManager().destroyLoader(TASKQUEUE_LOADER_ID);
    super.onStop();
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only tasks of the active merchant are shown.
    EngineMerchantImpl activeAccount;

    activeAccount = MerchantFactory.getActive(this);

    if (null != activeAccount) {
      Uri contentUri = TaskQueueHelper.contentUriWithAccount(activeAccount.getAccount());
      // The LIMIT is appended to the sort order, giving at most 200 rows with the oldest
      // modification first.
      return new UnstableCursorLoader(this,
          contentUri, null, TASK_SELECTION, TASK_SELECTION_ARGS, "modified_time ASC LIMIT 200");
    }
    return null;
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    mAdapter.swapCursor(data);
    // A null or empty cursor shows the no-items text.
    if(data != null && data.getCount() > 0) {
      noItemsView.setVisibility(View.GONE);
    } else {
      noItemsView.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {
    mAdapter.swapCursor(null);
  }

}
