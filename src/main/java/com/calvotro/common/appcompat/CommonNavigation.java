/*
 * Wires a toolbar, a drawer layout and a CommonNavigationView together for one activity. setup
 * installs the toolbar as the support action bar and builds the drawer: click routing, header,
 * menu, footer and sync button. It then prepares the menu and makes the home button either open
 * the drawer or show a back arrow. A Listener lets the host customise each build stage. Item
 * selections from the view go to a separately set NavigationItemSelectedListener, and the drawer
 * closes only when that listener reports the item handled. The Listener is read during setup, so
 * it has to be set first.
 */
package com.calvotro.common.appcompat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calvotro.common2.CommonActivity;

public class CommonNavigation {

    /**
     * Called during setup in this order: onCreateActionBar, onCreateNavigationMenu (between header
     * and footer inflation), onCreateNavigationView, then onPrepareNavigationMenu.
     * invalidateNavigationMenu calls onPrepareNavigationMenu again.
     */
    public interface Listener {

        public void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar, ActionBar actionBar);

        /**
         * Return NULL to have the default menu inflated
         */
        public Menu onCreateNavigationMenu(Bundle savedInstanceState, CommonNavigationView navigationView);

        public void onCreateNavigationView(Bundle savedInstanceState, CommonNavigationView navigationView);

        public void onPrepareNavigationMenu(CommonNavigationView navigationView, Menu menu);

    }

    private Activity context;

    private CommonAppCompatDelegate appCompatDelegate;

    private DrawerLayout drawerLayout;

    private CommonNavigationView navigationView;

    private Toolbar toolbar;

    private CommonNavigationView.NavigationItemSelectedListener navigationItemSelectedListener;

    private Listener listener;

    public CommonNavigation(Activity context, CommonAppCompatDelegate appCompatDelegate) {
        // Looks the views up by id in the activity's current content, so this constructor must run
        // after the layout holding them is set. If the drawer layout or the navigation view is not
        // found, setup fails with a NullPointerException.
        this(context,
                appCompatDelegate,
                (DrawerLayout) context.findViewById(R.id.drawer_layout),
                (CommonNavigationView) context.findViewById(R.id.navigation_view),
                (Toolbar) context.findViewById(R.id.toolbar));
    }

    public CommonNavigation(Activity context, CommonAppCompatDelegate appCompatDelegate, DrawerLayout drawerLayout, CommonNavigationView navigationView, Toolbar toolbar) {
        this.context = context;
        this.appCompatDelegate = appCompatDelegate;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        this.toolbar = toolbar;
    }

    public void setup(Bundle savedInstanceState, boolean isNavigationEnabled) {
        // This must come before getSupportActionBar so that the action bar passed to the hook is
        // the one backed by this toolbar.
        appCompatDelegate.setSupportActionBar(toolbar);

        onCreateActionBar(savedInstanceState, toolbar, appCompatDelegate.getSupportActionBar());
        onCreateNavigationView(savedInstanceState, navigationView);
        // getMenu returns the menu that inflateMenu stored in the view during
        // onCreateNavigationMenu.
        onPrepareNavigationMenu(navigationView, navigationView.getMenu());

        setHomeAsNavigationEnabled(isNavigationEnabled);
    }

    public void setNavigationItemSelectedListener(CommonNavigationView.NavigationItemSelectedListener navigationItemSelectedListener) {
        this.navigationItemSelectedListener = navigationItemSelectedListener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar, ActionBar actionBar) {
        if (listener != null) {
            listener.onCreateActionBar(savedInstanceState, toolbar, actionBar);
        }
    }

    protected void onCreateNavigationView(Bundle savedInstanceState, CommonNavigationView navigationView) {
        // Wraps the external listener so the drawer closes only when that listener returns true.
        // With no external listener nothing counts as handled, and the drawer stays open.
        navigationView.setNavigationItemSelectedListener(new CommonNavigationView.NavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(int itemId) {
                boolean actionTaken = false;

                if (navigationItemSelectedListener != null) {
                    actionTaken = navigationItemSelectedListener.onNavigationItemSelected(itemId);
                }

                if (actionTaken) {
                    closeNavigationDrawer();
                }

                return actionTaken;
            }
        });

        // Build Navigation Drawer
        navigationView.inflateHeaderView(ScreenUtils.getNavigationDrawerHeaderLayout(context));
        // The menu is built after the header and before the footer. The footer's fixed items get
        // click handlers that report to the listener installed above.
        onCreateNavigationMenu(savedInstanceState, navigationView);
        navigationView.inflateFooterView(ScreenUtils.getNavigationDrawerFooterLayout(context));

        if (listener != null) {
            listener.onCreateNavigationView(savedInstanceState, navigationView);
        }

        // Runs after the host's hook, so the button is looked up in the fully built drawer.
        onCreateSyncButton(navigationView);
    }

    protected void onCreateSyncButton(CommonNavigationView navigationView) {
        // The sync button is optional, and a layout without header_sync_btn simply gets no
        // handler.
        View syncButtonView = navigationView.findViewById(R.id.header_sync_btn);
        if (syncButtonView != null) {
            syncButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the view still holds an animation from an earlier tap, further taps
                    // are ignored instead of restarting the rotation and triggering another
                    // refresh.
                    if (v.getAnimation() != null) {
                        return;
                    }

                    // Prepare rotation
                    Animation rotation = AnimationUtils.loadAnimation(context, R.anim.sync_icon_anim);
                    // A repeat count of 2 plays the rotation three times in total.
                    rotation.setRepeatCount(2);

                    // Animate
                    v.startAnimation(rotation);

                    // Sync
                    if (context instanceof CommonActivity) {
                        ((CommonActivity) context).systemWideRefresh();
                    }
                }
            });
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the drawer only while the navigation view is enabled. After
        // setHomeAsNavigationEnabled(false) this returns false and the caller handles home itself.
        if ((item.getItemId() == android.R.id.home) && navigationView.isEnabled()) {
            // open drawer
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else {
            return false;
        }
    }

    public boolean onBackPressed() {
        // Back first closes an open start drawer and consumes the event. Only when that drawer is
        // closed does the caller's own back handling run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeNavigationDrawer();
            return true;
        }

        return false;
    }

    protected Menu onCreateNavigationMenu(Bundle savedInstanceState, CommonNavigationView navigationView) {
        // If there is no listener, or the listener returns null, default_navigation_menu is
        // inflated into the navigation view instead.
        Menu menu = listener != null ? listener.onCreateNavigationMenu(savedInstanceState, navigationView) : null;

        if (menu == null) {
            menu = navigationView.inflateMenu(R.menu.default_navigation_menu, context.getMenuInflater());
        }

        MenuItem appNameMenuItem = menu.findItem(R.id.menu_app_name);
        // A custom menu may lack the app-name item, so the application label is applied only when
        // it is present.
        if (appNameMenuItem != null) {
            appNameMenuItem.setTitle(context.getApplicationInfo().labelRes);
        }

        return menu;
    }

    /**
     * When enabled, the drawer is unlocked and home shows the hamburger icon with the app logo.
     * When disabled, the drawer is closed and locked closed, the logo is removed and home shows a
     * back arrow. The up button is displayed in both cases.
     */
    public void setHomeAsNavigationEnabled(boolean enable) {
        ActionBar actionBar = appCompatDelegate.getSupportActionBar();

        if (enable) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBar.setDisplayHomeAsUpEnabled(true);

            setActionBarLogo(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
            actionBar.setHomeAsUpIndicator(ScreenUtils.getActionBarHamburgerIcon(context));

        } else {
            closeNavigationDrawer();

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(null);
            actionBar.setHomeAsUpIndicator(ScreenUtils.getActionBarArrowBackIcon(context));
        }

        // Make sure we keep the Navigation View working within the Drawer Layout
        navigationView.setEnabled(enable);
    }

    public void displayApplicationIcon() {
        setActionBarLogo(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
    }

    public void removeNavigationDrawer() {
        ActionBar actionBar = appCompatDelegate.getSupportActionBar();
        // Only hides the home button. The drawer lock mode and the navigation view's enabled state
        // are left unchanged.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    public void setActionBarLogo(Drawable icon) {
        toolbar.setLogo(icon);
        // The logo view is found by scanning the toolbar's children for the ImageView whose
        // drawable is this exact instance. That view is then capped at the theme's
        // actionBarIconSize and given the toolbar_app_icon_padding as right padding.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View child = toolbar.getChildAt(i);

            if (child instanceof ImageView) {
                ImageView iconView = (ImageView) child;

                // This is a reference comparison, so only the view showing the drawable that was
                // just set is resized.
                if (icon == iconView.getDrawable()) {
                    iconView.setAdjustViewBounds(true);
                    iconView.setMaxHeight(context.getResources().getDimensionPixelSize(ScreenUtils.resolveThemeResourseIdAttribute(context, R.attr.actionBarIconSize)));
                    iconView.setPadding(iconView.getPaddingLeft(), iconView.getPaddingTop(), context.getResources().getDimensionPixelSize(R.dimen.toolbar_app_icon_padding), iconView.getPaddingBottom());
                }
            }
        }
    }

    protected void onPrepareNavigationMenu(CommonNavigationView navigationView, Menu menu) {
        if (listener != null) {
            listener.onPrepareNavigationMenu(navigationView, menu);
        }
    }

    /**
     * With forceRebuild, the menu is inflated again with a null saved state, which replaces the
     * view's menu and adapter. In both cases the prepare hook runs on the current menu before the
     * list is redrawn.
     */
    public void invalidateNavigationMenu(boolean forceRebuild) {
        if (forceRebuild) {
            onCreateNavigationMenu(null, navigationView);
        }

        onPrepareNavigationMenu(navigationView, navigationView.getMenu());
        navigationView.invalidateMenu();
        navigationView.invalidate();
    }

    public void closeNavigationDrawer() {
        // Closes every drawer in the layout, not only the start drawer that the home button opens.
        drawerLayout.closeDrawers();
    }

    public CommonNavigationView getNavigationView() {
        return navigationView;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

}
