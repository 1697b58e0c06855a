/*
 * Base activity that places each subclass's content inside a fixed template with a toolbar, a
 * full-screen progress bar and a navigation drawer. onCreate installs the template, inflates the
 * toolbar stub and runs CommonNavigation.setup. That setup's listener routes the build hooks back
 * to the overridable methods here. Every setContentView variant inserts the view into the
 * template's content_layout instead of replacing the template, and the progress bar is shown in
 * place of that view. One lazily created CommonAppCompatDelegate backs both the navigation and the
 * action bar accessors.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.MenuBuilder;

public abstract class CommonNavigationActivity extends CommonActivity implements CommonNavigationActivityInterface, CommonNavigationView.NavigationItemSelectedListener {

    /**
     * Controls creating and managing the navigation drawer menu and the toolbar ActionBar.
     */
    private CommonNavigation navigation;

    /**
     * Holds the view most recently placed in content_layout, so the next setContentView can remove
     * it and the progress bar methods can hide and show it.
     */
    private View contentView;

    private ProgressBar progressBar;

    private CommonAppCompatDelegate mDelegate;

    /**
     * Decides whether home starts out opening the drawer or showing a back arrow that finishes the
     * activity. It is read once, in onCreate.
     */
    public abstract boolean isNavigationEnabled(Bundle savedInstanceState);

    @Override
    public CommonAppCompatDelegate getDelegate() {
        // Created on first use and reused afterwards, so the navigation and the action bar
        // accessors always work on the same AppCompat delegate.
        if (mDelegate == null) {
            mDelegate = new CommonAppCompatDelegate(this);
        }
        return mDelegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The template is set through super.setContentView because this class's overrides insert
        // into content_layout, which only exists once the template is in place.
        super.onCreate(savedInstanceState);

        // Set content view to the Navigation Activity Template
        super.setContentView(R.layout.template_navigation_activity);

        // inflate toolbar and set actionBar
        ViewStub stub = (ViewStub) findViewById(R.id.toolbar_viewstub);
        // getNavigation below creates CommonNavigation, which finds the toolbar, drawer and
        // navigation view by id, so the stub has to be inflated first.
        stub.inflate();

        progressBar = (ProgressBar) findViewById(R.id.full_screen_progress);

        // setup ActionBar and NavigationView
        getNavigation().setup(savedInstanceState, isNavigationEnabled(savedInstanceState));
    }

    /**
     * These default hooks do nothing. Subclasses override them to adjust the action bar, the
     * drawer and the menu while setup runs.
     */
    protected void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar, ActionBar actionBar) {}

    protected void onCreateNavigationView(Bundle savedInstanceState, CommonNavigationView navigationView) {}

    protected void onPrepareNavigationMenu(CommonNavigationView navigationView, Menu menu) {}

    @Override
    public CommonNavigation getNavigation() {
        if (navigation == null) {
            navigation = new CommonNavigation(this, getDelegate());
            // The activity handles drawer item selections itself, and its return value decides
            // whether the drawer closes.
            navigation.setNavigationItemSelectedListener(this);

            navigation.setListener(new CommonNavigation.Listener() {
                @Override
                public void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar, ActionBar actionBar) {
                    CommonNavigationActivity.this.onCreateActionBar(savedInstanceState, toolbar, actionBar);
                }

                @Override
                public void onCreateNavigationView(Bundle savedInstanceState, CommonNavigationView navigationView) {
                    CommonNavigationActivity.this.onCreateNavigationView(savedInstanceState, navigationView);
                }

                @Override
                public Menu onCreateNavigationMenu(Bundle savedInstanceState, CommonNavigationView navigationView) {
                    return CommonNavigationActivity.this.onCreateNavigationMenu(savedInstanceState, navigationView);
                }

                @Override
                public void onPrepareNavigationMenu(CommonNavigationView navigationView, Menu menu) {
                    CommonNavigationActivity.this.onPrepareNavigationMenu(navigationView, menu);
                }
            });
        }
        return navigation;
    }

    /**
     * This always returns a menu, so CommonNavigation's own fallback is used only if a subclass
     * override returns null. The default menu is expected to contain menu_app_name.
     */
    protected Menu onCreateNavigationMenu(Bundle savedInstanceState, CommonNavigationView navigationView) {
        Menu menu = navigationView.inflateMenu(R.menu.default_navigation_menu, getMenuInflater());

        MenuItem appNameMenuItem = menu.findItem(R.id.menu_app_name);
        appNameMenuItem.setTitle(getApplicationInfo().labelRes);

        return menu;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated against content_layout without being attached, so its layout
        // params are resolved. setContentViewImpl then adds the view with those params.
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        View contentView = getLayoutInflater().inflate(layoutResID, contentLayout, false);

        setContentViewImpl(contentView, null);
    }

    public void setHomeAsNavigationEnabled(boolean enable) {
        getNavigation().setHomeAsNavigationEnabled(enable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Navigation gets the first chance to handle the item. When the drawer is disabled, home
        // falls through to the finish call below.
        if (getNavigation().onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            finish(); // home closes the activity when the drawer did not handle it
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int itemId) {

        boolean actionTaken = false;

        // Only help, legal and privacy are handled here, and each starts a web view activity. Any
        // other id, including menu_setup, returns false, so the drawer stays open and subclasses
        // can override this to handle more items.
        if (itemId == R.id.menu_help) {
            startActivity(CommonWebViewActivity.createDefaultIntentHelp(getApplicationContext()));
            actionTaken = true;

        } else if (itemId == R.id.menu_legal) {
            startActivity(CommonWebViewActivity.createDefaultIntentLegal(getApplicationContext()));
            actionTaken = true;

        } else if (itemId == R.id.menu_privacy) {
            startActivity(CommonWebViewActivity.createDefaultIntentPrivacy(getApplicationContext()));
            actionTaken = true;

        }

        return actionTaken;
    }

    public void closeNavigationDrawer() {
        getNavigation().closeNavigationDrawer();
    }

    /**
     * FULL-OVERRIDE: Places the view inside the template's content layout so that the
     * template elements of this activity are always present.
     */
    @Override
    public final void setContentView(View view) {
        setContentViewImpl(view, null);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        setContentViewImpl(view, params);
    }

    protected void setContentViewImpl(View contentView, ViewGroup.LayoutParams contentParams) {
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        // Removes only the view this method added last, leaving any other children of
        // content_layout in place.
        if (this.contentView != null) {
            contentLayout.removeView(this.contentView);
        }
        this.contentView = contentView;

        // With params, the view is appended using them. Without params, it is inserted at index 0,
        // behind any other children, and keeps whatever layout params it already has.
        if (contentParams != null) {
            // Add with the desired LayoutParams
            contentLayout.addView(this.contentView, contentParams);
        } else {
            // Add without any LayoutParams
            contentLayout.addView(this.contentView, 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (getNavigation().onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public MenuBuilder createMenuBuilder() {
        if (ScreenUtils.isLargeActionBar(this)) {
            // For Tablets
            return MenuBuilder.createDefaultFromClover(this, getClover()).showRefresh(true);
        } else {
            // For Phones - we don't need general menu items in the Toolbar
            return MenuBuilder.createEmpty(this);
        }
    }

    public void showProgressBar() {
        // Shows the progress bar in place of the content. If no content has been set yet, only the
        // bar changes.
        progressBar.setVisibility(View.VISIBLE);

        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);

        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public Toolbar getToolbar() {
        return getNavigation().getToolbar();
    }

    public Menu getNavigationMenu() {
        return getNavigation().getNavigationView().getMenu();
    }

    public void invalidateNavigationMenu(boolean forceRebuild) {
        getNavigation().invalidateNavigationMenu(forceRebuild);
    }

    @Deprecated
    public static boolean isLargeActionBar(Context context) {
        return ScreenUtils.isLargeActionBar(context);
    }

    @Deprecated
    public static boolean isLightTheme(Context context) {
        return ScreenUtils.isLightTheme(context);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void updateTestModeDisplay() {
        super.updateTestModeDisplay();

        // This is skipped while no support action bar exists.
        if (getSupportActionBar() != null) {
            ScreenUtils.updateTestModeDisplay(getSupportActionBar(), this);
        }
    }

    public void removeHamburgerMenuAndBackArrow() {
        // Hides the home button and shows the app icon as the toolbar logo. The drawer lock mode
        // is left as it was.
        getNavigation().removeNavigationDrawer();
        getNavigation().displayApplicationIcon();
    }

}
