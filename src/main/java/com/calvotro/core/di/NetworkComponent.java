/*
 * Declares what the network graph exposes, a Retrofit and an OkHttpClient. Its Builder collects
 * the module, CloverComponent, Context, optional base URL and Accept-Language flag before build().
 */
package com.calvotro.core.di;

import android.content.Context;

import com.calvotro.core.di.module.NetworkModule;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@Network
public interface NetworkComponent {
    Retrofit retroFit();
    OkHttpClient okHttpClient();

    interface Builder {
        Builder baseURL(String val);

        NetworkComponent build();
        Builder networkModule(NetworkModule module);
        Builder cloverComponent(CloverComponent component);

        Builder context(Context context);
        Builder useAcceptLanguage(Boolean val);
    }
}
