/*
 * Rebuilds an activity's options menu from flags set on a fluent builder. Items are added in a
 * fixed sequence: connection state, syncing, search, device selector, extra builder items,
 * refresh, user submenu and help. Before clearing the menu, build looks up the existing search,
 * device selector and extra items. Listeners and MenuItemBuilders get those old items, so they can
 * copy state such as a typed query or a spinner selection onto the new items. The static
 * updateMenuItems then refreshes the connection state item and the syncing visibility from a
 * Clover instance without rebuilding the menu.
 */
package com.calvotro.common2;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;

import com.calvotro.common.R;
import com.calvotro.common2.clover.Clover;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuBuilder {

  /**
   * Supplies one extra item: build uses getMenuItemId to find the previous item, which
   * createMenuItem receives, or null if there was none.
   */
  public interface MenuItemBuilder {
    int getMenuItemId();

    void createMenuItem(Activity activity, Menu menu, MenuItem oldMenuItem);
  }

  public interface MenuItemListener {
    void onMenuItemRefreshed(MenuItem newItem, MenuItem oldItem);
  }

  /**
   * Shared stateless listener instances that callers can pass for the search and device selector
   * items.
   */
  public static MenuItemListener defaultSearchMenuItemListener = new SearchMenuItemListener();

  public static class SearchMenuItemListener implements MenuItemListener {
    @Override
    public void onMenuItemRefreshed(MenuItem newItem, MenuItem oldItem) {
      // The action view must be a SearchView. Only a non-empty old query is carried over: the new
      // view is expanded, given the query without submitting it, and then loses focus.
      SearchView newSearchView = (SearchView) newItem.getActionView();
      CharSequence oldQuery = oldItem == null ? null :
          ((SearchView) oldItem.getActionView()).getQuery();

      if (oldItem != null && !TextUtils.isEmpty(oldQuery)) {
        // restore the search to match the old one.
        newSearchView.onActionViewExpanded();
        newSearchView.setQuery(oldQuery, false);
        newSearchView.clearFocus();
      }
    }
  }


  public static MenuItemListener defaultDeviceSelectorMenuItemListener = new DeviceSelectorMenuItemListener();

  public static class DeviceSelectorMenuItemListener implements MenuItemListener {
    @Override
    public void onMenuItemRefreshed(MenuItem newItem, MenuItem oldItem) {
      // The action view must be a Spinner; its entries always come from R.array.show_devices_list.
      Spinner newDeviceSpinner = (Spinner) newItem.getActionView();

      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
          newDeviceSpinner.getContext(), R.array.show_devices_list,
          R.layout.device_selector_spinner_item);
      newDeviceSpinner.setAdapter(adapter);

      if(oldItem != null) {
        Spinner oldDeviceSpinner = (Spinner) oldItem.getActionView();
        // The old position is clamped to the last entry of the new adapter, e.g. old position 4
        // with 3 entries selects 2.
        int selectedDevice = Math.min(adapter.getCount() - 1,
            oldDeviceSpinner.getSelectedItemPosition());
        newDeviceSpinner.setSelection(selectedDevice);
      }

    }
  }

  private String userName;
  private boolean showRefresh;

  private boolean isDeviceSelectorEnabled;
  private int deviceSelectorMenuRes;
  private MenuItemListener deviceSelectorMenuItemListener;

  private boolean isSearchEnabled;
  private int searchMenuRes;
  private MenuItemListener searchMenuItemListener;

  private Clover.ConnectionState connectionState;
  private boolean showSyncing;
  private boolean isShowHelp;

  /**
   * Extra items, created in list order after the device selector.
   */
  private ArrayList<MenuItemBuilder> menuItemBuilders = new ArrayList<MenuItemBuilder>();
  private Activity context;

  /**
   * Private; instances come from createEmpty or createDefaultFromClover.
   */
  private MenuBuilder(Activity context) {
    this.context = context;
  }

  public static MenuBuilder createEmpty(Activity context) {
    return new MenuBuilder(context);
  }

  /**
   * A non-null Clover turns on the connection state and syncing items; a null one gives the same
   * empty builder as createEmpty.
   */
  public static MenuBuilder createDefaultFromClover(Activity activity, Clover clover) {
    MenuBuilder builder = new MenuBuilder(activity);

    if (clover == null) {
      return builder;
    }

    builder.connectionState(clover.getConnectionStatus());
    builder.showSyncing = true;

    return builder;
  }

  public MenuBuilder showRefresh(boolean showRefresh) {
    this.showRefresh = showRefresh;
    return this;
  }

  public MenuBuilder showHelp(boolean showHelp) {
    this.isShowHelp = showHelp;
    return this;
  }

  /**
   * build inflates menuRes into the menu and passes the listener the result of
   * findItem(R.id.menu_device_selector), so the resource should contain that id.
   */
  public MenuBuilder enableDeviceSelector(boolean enabled, MenuItemListener menuItemListener, int menuRes) {
    this.isDeviceSelectorEnabled = enabled;
    this.deviceSelectorMenuItemListener = menuItemListener;
    this.deviceSelectorMenuRes = menuRes;
    return this;
  }

  public MenuBuilder connectionState(Clover.ConnectionState connectionState) {
    this.connectionState = connectionState;
    return this;
  }

  public MenuBuilder showUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public Menu build(Menu menu) {
    // Old items must be looked up before menu.clear() below, because they cannot be found after
    // it.
    MenuItem oldSearchMenu = menu.findItem(R.id.menu_search);
    MenuItem oldDeviceSelectorMenu = menu.findItem(R.id.menu_device_selector);

    // Keyed by item id; builders whose item was not in the menu get null from this map in the
    // second loop.
    HashMap<Integer, MenuItem> oldExtraItemMap = new HashMap<Integer, MenuItem>();
    for (com.calvotro.common2.MenuBuilder.MenuItemBuilder builder : menuItemBuilders) {
      MenuItem oldItem = menu.findItem(builder.getMenuItemId());
      if (oldItem != null) {
        oldExtraItemMap.put(builder.getMenuItemId(), oldItem);
      }
    }

    // Every item below is added with order 0, so the order of these blocks sets the order of the
    // menu.
    menu.clear();

    Resources res = context.getResources();

    if (connectionState != null) {
      // Added with an empty title; updateMenuItems later sets its icon, title and visibility from
      // the connection status.
      menu.add(0, R.id.menu_connection_state, 0, "")
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    if (showSyncing) {
      menu.add(0, R.id.menu_syncing, 0,
          res.getString(R.string.menuSyncing))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    if (isSearchEnabled) {
      context.getMenuInflater().inflate(searchMenuRes, menu);

      MenuItem newSearchMenu = menu.findItem(R.id.menu_search);
      if (searchMenuItemListener != null) {
        searchMenuItemListener.onMenuItemRefreshed(newSearchMenu, oldSearchMenu);
      }
    }

    if (isDeviceSelectorEnabled) {
      context.getMenuInflater().inflate(deviceSelectorMenuRes, menu);

      MenuItem newDeviceSelectorMenu = menu.findItem(R.id.menu_device_selector);
      if(deviceSelectorMenuItemListener != null) {
        deviceSelectorMenuItemListener.onMenuItemRefreshed(newDeviceSelectorMenu, oldDeviceSelectorMenu);
      }
    }

    if(menuItemBuilders.size()>0) {
      for(com.calvotro.common2.MenuBuilder.MenuItemBuilder builder : menuItemBuilders) {
        MenuItem item = oldExtraItemMap.get(builder.getMenuItemId());
        builder.createMenuItem(context, menu, item);
      }
    }

    if (showRefresh) {
      menu.add(0, R.id.menu_refresh, 0,
          res.getString(R.string.menuRefresh))
          .setIcon(res.getDrawable(R.drawable.ic_menu_refresh))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    if (userName != null) {
      // The user name becomes a submenu shown as an action, with one logout entry; both are in
      // R.id.menu_user_group.
      SubMenu userMenu = menu.addSubMenu(R.id.menu_user_group, R.id.menu_user_menu, 0, userName)
          .setIcon(context.getResources().getDrawable(R.drawable.ic_action_user));
      userMenu.add(R.id.menu_user_group, R.id.menu_user_logout, 0, context.getResources().getString(R.string.menuEmployeeLogout));
      userMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    if (isShowHelp) {
      menu.add(0, R.id.menu_help, 0, res.getString(R.string.menuHelpActivityTitle))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    return menu;
  }

  /**
   * Returns the menu unchanged when Clover is null; items that are not in the menu are skipped, so
   * this works whatever flags built it.
   */
  public static Menu updateMenuItems(Menu menu, Clover clover, View view) {

    if (clover == null) {
      return menu;
    }

    MenuItem connectionStateMenuItem = menu.findItem(R.id.menu_connection_state);

    if (connectionStateMenuItem != null) {
      // Only DISCONNECTED and LIMITED show the item, each with its own icon and title; a null
      // status hides it like any other state.
      if (clover.getConnectionStatus() == null) {
        connectionStateMenuItem.setVisible(false);
      } else {
        switch (clover.getConnectionStatus()) {
          case DISCONNECTED:
            // when the activity is not connected.
            connectionStateMenuItem.setIcon(R.drawable.icon_offline);
            connectionStateMenuItem.setTitle(R.string.menuOffline);
            connectionStateMenuItem.setVisible(true);
            break;
          case LIMITED:
            // when the activity is limited
            connectionStateMenuItem.setIcon(R.drawable.icon_limited);
            connectionStateMenuItem.setTitle(R.string.menuLimited);
            connectionStateMenuItem.setVisible(true);
            break;
          default:
            // no status information is shown for any other state.
            connectionStateMenuItem.setVisible(false);
            break;
        }
      }
    }

    MenuItem syncingMenuItem = menu.findItem(R.id.menu_syncing);

    if (syncingMenuItem != null) {
      syncingMenuItem.setVisible(clover.isSyncing());
    }

    // Gives focus to the given view when it does not have it yet.
    if (view != null && !view.hasFocus()) {
      view.requestFocus();
    }

    return menu;
  }

}
