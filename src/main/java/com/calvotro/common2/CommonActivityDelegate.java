/*
 * Lists the activity lifecycle callbacks and content view calls that a delegate can take over, and
 * supplies Stub as a delegate that does nothing.
 */
package com.calvotro.common2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public interface CommonActivityDelegate {
    void onPreCreate(Bundle savedInstanceState);

    /**
     * Stub answers false here.
     */
    boolean isInterceptNativeMethods();
    void onCreate(Bundle savedInstanceState);
    void onConfigurationChanged(Configuration newConfig);
    void onPostCreate(Bundle savedInstanceState);
    void onPostResume();
    void onStop();
    void onDestroy();

    /**
     * Three setContentView overloads accept a layout resource, a view with layout parameters, or a
     * bare view.
     */
    void setContentView(int resId);
    void setContentView(View view, ViewGroup.LayoutParams params);
    void setContentView(View view);
    void addContentView(View view, ViewGroup.LayoutParams params);
    void setTitle(CharSequence title);
    MenuInflater getMenuInflater();
    void invalidateOptionsMenu();

    /**
     * Every void method of Stub is empty, isInterceptNativeMethods returns false and
     * getMenuInflater returns null, so code given Stub gets no inflater back.
     */
    public static final CommonActivityDelegate Stub = new CommonActivityDelegate() {

        @Override
        public void onPreCreate(Bundle savedInstanceState) { }

        @Override
        public boolean isInterceptNativeMethods() { return false; }

        @Override
        public void onCreate(Bundle savedInstanceState) { }

        @Override
        public void onConfigurationChanged(Configuration newConfig) { }

        @Override
        public void onPostCreate(Bundle savedInstanceState) { }

        @Override
        public void onPostResume() { }

        @Override
        public void onStop() { }

        @Override
        public void onDestroy() { }

        @Override
        public void setContentView(int resId) { }

        @Override
        public void setContentView(View view, ViewGroup.LayoutParams params) { }

        @Override
        public void setContentView(View view) { }

        @Override
        public void addContentView(View view, ViewGroup.LayoutParams params) { }

        @Override
        public void setTitle(CharSequence title) { }

        @Override
        public MenuInflater getMenuInflater() { return null; }

        @Override
        public void invalidateOptionsMenu() { }
    };
}
