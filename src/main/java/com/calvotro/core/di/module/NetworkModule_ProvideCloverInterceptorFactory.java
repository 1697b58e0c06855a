package com.calvotro.core.di.module;

import com.calvotro.core.interceptor.CloverHeaderInterceptor;
import com.calvotro.core.model.CloverInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideCloverInterceptorFactory implements
        Factory<CloverHeaderInterceptor> {
    private final NetworkModule module;
    private final Provider<CloverInfo> cloverInfoProvider;

    public NetworkModule_ProvideCloverInterceptorFactory(NetworkModule module,
                                                         Provider<CloverInfo> cloverInfoProvider) {
        // These asserts run only when assertions are enabled. Otherwise a null argument fails
        // later, in get().
        assert module != null;
        this.module = module;
        assert cloverInfoProvider != null;
        this.cloverInfoProvider = cloverInfoProvider;
    }

    @Override
    public CloverHeaderInterceptor get() {
        // Calls the module on every get(), with a value freshly taken from cloverInfoProvider.
        // Nothing is cached here. A null result throws NullPointerException.
        return Preconditions.checkNotNull(
                module.provideCloverInterceptor(cloverInfoProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<CloverHeaderInterceptor> create(NetworkModule module,
                                                          Provider<CloverInfo> cloverInfoProvider) {
        return new NetworkModule_ProvideCloverInterceptorFactory(module, cloverInfoProvider);
    }
}
