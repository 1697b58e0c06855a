/*
 * Assembles an OkHttp client and a Retrofit instance through Dagger and hands them out together.
 * Builder creates the network component builder and attaches a parent component bound to the given
 * context. Callers then set the base URL and the useAcceptLanguage flag. build() supplies the
 * context, builds the component and takes both objects from it.
 */
package com.calvotro.core;

import android.content.Context;

import com.calvotro.core.di.DaggerCloverComponent;
import com.calvotro.core.di.DaggerNetworkComponent;
import com.calvotro.core.di.NetworkComponent;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class CoreNetwork {

	private OkHttpClient okHttpClient;
	private Retrofit retrofit;

	private CoreNetwork(OkHttpClient okHttpClient, Retrofit retrofit) {
		this.okHttpClient = okHttpClient;
		this.retrofit = retrofit;
	}

	public OkHttpClient okHttpClient() {
		return okHttpClient;
	}

	public Retrofit retroFit() {
		return retrofit;
	}

	public static final class Builder {
		private NetworkComponent.Builder networkComponentBuilder;
		private Context context;
		public Builder(Context context) {
			this.context = context;
			this.networkComponentBuilder = DaggerNetworkComponent.builder();
			networkComponentBuilder.cloverComponent(DaggerCloverComponent.builder()
					.context(context)
					.build());
		}
		/**
		 * Settings only reach the component if they are set before build(); each setter returns
		 * this so calls can be chained.
		 */
		public Builder baseURL(String baseURL) {
			networkComponentBuilder.baseURL(baseURL);
			return this;
		}
		public Builder useAcceptLanguage(boolean useAcceptLanguage) {
			networkComponentBuilder.useAcceptLanguage(useAcceptLanguage);
			return this;
		}
		public CoreNetwork build() {
			NetworkComponent networkComponent = networkComponentBuilder
					.context(context)
					.build();

			return new CoreNetwork(networkComponent.okHttpClient(), networkComponent.retroFit());
		}
	}
}
