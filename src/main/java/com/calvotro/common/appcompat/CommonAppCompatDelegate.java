/*
 * Adapts the support library's AppCompatDelegate to the CommonActivityDelegate contract by
 * forwarding each lifecycle, content view, menu and action bar call to one wrapped delegate built
 * for the given activity. The host has to call onPreCreate before onCreate, and onCreate before
 * onPostCreate, because that is the order AppCompatDelegate expects.
 */
package com.calvotro.common.appcompat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotro.common2.CommonActivityDelegate;

public class CommonAppCompatDelegate implements CommonActivityDelegate {

    /**
     * Set once in the constructor and never replaced, so every forwarded call reaches the same
     * AppCompat state.
     */
    private AppCompatDelegate mDelegate;

    public CommonAppCompatDelegate(Activity activity) {
        // The null callback means no AppCompatCallback is told when support action modes start or
        // finish.
        this.mDelegate = AppCompatDelegate.create(activity, null);
    }

    public void onPreCreate(Bundle savedInstanceState) {
        // Must run before onCreate and before any layout is inflated, so AppCompat's inflater
        // factory is already in place when views are created.
        mDelegate.installViewFactory();
    }

    public void onCreate(Bundle savedInstanceState) {
        mDelegate.onCreate(savedInstanceState);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        mDelegate.onPostCreate(savedInstanceState);
    }

    public MenuInflater getMenuInflater() {
        return mDelegate.getMenuInflater();
    }

    public void setContentView(int layoutResID) {
        mDelegate.setContentView(layoutResID);
    }

    public void setContentView(View view) {
        mDelegate.setContentView(view);
    }

    public void onPostResume() {
        mDelegate.onPostResume();
    }

    public boolean isInterceptNativeMethods() {
        return true;
    }

    public void setTitle(CharSequence title) {
        mDelegate.setTitle(title);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }

    public void onStop() {
        mDelegate.onStop();
    }

    public void onDestroy() {
        mDelegate.onDestroy();
    }

    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        mDelegate.setContentView(v, lp);
    }

    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        mDelegate.addContentView(v, lp);
    }

    public void invalidateOptionsMenu() {
        mDelegate.invalidateOptionsMenu();
    }

    public ActionBar getSupportActionBar() {
        return mDelegate.getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        mDelegate.setSupportActionBar(toolbar);
    }
}
