/*
 * A drawer panel that shows a Menu as a ListView of checkable text rows, with optional header and
 * footer layouts. inflateMenu builds the Menu from a resource and installs an adapter over it. It
 * also sets a click handler that checks the tapped item and reports its id to the
 * NavigationItemSelectedListener. Footer items registered by id report through the same listener.
 * Header and footer setup fill in the app icon, version and name wherever the layout has matching
 * views. setMenuItemChecked and invalidateMenu use the adapter, so inflateMenu has to run before
 * them.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class CommonNavigationView extends FrameLayout {

    public interface NavigationItemSelectedListener {
        public boolean onNavigationItemSelected(int itemId);
    }

    private NavigationItemSelectedListener listener;

    /**
     * Lives inside the inflated template and hosts the header, the menu rows and the footer.
     */
    private ListView menuListView;

    private BaseAdapter adapter;

    /**
     * Replaced on each inflateMenu call. The adapter and click handler read this field when
     * called, so they follow the latest menu.
     */
    private Menu menu;

    public CommonNavigationView(Context context) {
        this(context, null);
    }

    public CommonNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Add the content
        View view = LayoutInflater.from(context).inflate(R.layout.template_navigation_view, this, false);

        menuListView = (ListView) view.findViewById(R.id.menu_listview);
        this.addView(view);
    }

    public View inflateHeaderView(int resId) {
        View view = LayoutInflater.from(getContext()).inflate(resId, menuListView, false);
        // The header is added as non-selectable, so it does not fire item clicks. Header rows
        // shift list positions, and the click handler corrects for that.
        menuListView.addHeaderView(view, null, false);

        View appIconView = view.findViewById(R.id.app_icon);
        if (appIconView != null) {
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                int iconResId = packageInfo.applicationInfo.icon;
                // An icon id of 0 means no icon is declared, so the view is left as it is.
                // Otherwise the icon is loaded at xxxhdpi so it stays sharp when scaled up.
                if (iconResId > 0) {
                    ImageView appIcon = (ImageView) appIconView;
                    appIcon.setImageDrawable(getResources().getDrawableForDensity(iconResId, DisplayMetrics.DENSITY_XXXHIGH));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        setupVersionTV(view);
        setupAppName(view);

        return view;
    }

    public View inflateFooterView(int resId) {
        View view = LayoutInflater.from(getContext()).inflate(resId, menuListView, false);
        menuListView.addFooterView(view, null, false);

        // make sure we have clicks enabled on the footer items
        registerNavigationMenuId(R.id.menu_setup, view);
        registerNavigationMenuId(R.id.menu_help, view);
        registerNavigationMenuId(R.id.menu_legal, view);
        registerNavigationMenuId(R.id.menu_privacy, view);

        setupVersionTV(view);

        return view;
    }

    private void setupVersionTV(View view) {
        View versionView = view.findViewById(R.id.menu_version);
        if (versionView != null && versionView instanceof TextView) {
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                ((TextView) versionView).setText(getResources().getString(R.string.nav_app_version, packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupAppName(View view) {
        View appNameView = view.findViewById(R.id.header_app_name);
        if (appNameView != null) {
            ((TextView) appNameView).setText(getContext().getApplicationInfo().labelRes);
        }
    }

    /**
     * The listener is read when the click happens, so registration can come before
     * setNavigationItemSelectedListener.
     */
    public void registerNavigationMenuId(final int menuId, View view) {
        View menuItem = view.findViewById(menuId);
        if (menuItem != null) {
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNavigationItemSelected(menuId);
                    }
                }
            });
        }
    }

    public Menu inflateMenu(int menuResId, MenuInflater menuInflater) {
        // Prepare a simple menu
        menu = new PopupMenu(getContext(), null).getMenu();
        menuInflater.inflate(menuResId, menu);

        // Prepare a simple adapter to display it
        adapter = new BaseAdapter() {

            private final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};

            @Override
            public int getCount() {
                return menu.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return menu.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions serve as ids. The real menu item id is read from the menu on click.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MenuItem item = getItem(position);

                View view = convertView;
                // The background is set only on newly inflated rows; recycled rows keep the one
                // they already have.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.navigation_menu_item, parent, false);
                    view.setBackground(createDefaultBackground());
                }

                CheckedTextView textView = (CheckedTextView) view;
                textView.setText(item.getTitle());
                // Checked rows are bold and use the checked background state. refreshDrawableState
                // makes a recycled row pick up its new state at once.
                textView.setTypeface(item.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                textView.setChecked(item.isChecked());
                textView.refreshDrawableState();

                return view;
            }

            private StateListDrawable createDefaultBackground() {
                TypedValue value = new TypedValue();
                // The checked state is filled with the theme's colorControlHighlight. If that
                // attribute does not resolve, null is returned and the row gets no background.
                if (getContext().getTheme().resolveAttribute(R.attr.colorControlHighlight, value, true)) {
                    StateListDrawable background = new StateListDrawable();
                    background.addState(CHECKED_STATE_SET, new ColorDrawable(value.data));
                    // EMPTY_STATE_SET matches every state, so it has to come after the checked
                    // entry, or checked rows would also be transparent.
                    background.addState(EMPTY_STATE_SET, new ColorDrawable(Color.TRANSPARENT));
                    return background;
                } else {
                    return null;
                }
            }
        };

        // Prepare the ListView
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header rows. With one header, a tap at position 3 maps to
                // menu item 2. Taps outside the menu's range are ignored.
                int dataPosition = position - menuListView.getHeaderViewsCount();
                if (dataPosition >= 0 && dataPosition < menu.size()) {
                    int itemId = menu.getItem(dataPosition).getItemId();
                    setMenuItemChecked(itemId);

                    if (listener != null) {
                        listener.onNavigationItemSelected(itemId);
                    }
                }
            }
        });

        return menu;
    }

    public void setMenuItemChecked(int itemId) {
        // Allows a single selection: only items with the given id stay checked. An id that is not
        // in the menu clears every check.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            item.setChecked(itemId == item.getItemId());
        }
        adapter.notifyDataSetChanged();
    }

    public void setNavigationItemSelectedListener(NavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public Menu getMenu() {
        return menu;
    }

    protected void invalidateMenu() {
        // inflateMenu must have run first. This redraws the rows after menu items change.
        adapter.notifyDataSetChanged();
    }

}
