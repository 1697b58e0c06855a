/*
 * Dagger factory for the network module's header interceptor: create wraps the module and a
 * provider of the info object, and get builds the interceptor and injects that info through the
 * members injector. Construction only stores the two arguments.
 */
package com.calvotro.core.di.module;

import com.calvotro.core.interceptor.CloverHeaderInterceptor;
import com.calvotro.core.interceptor.CloverHeaderInterceptor_MembersInjector;
import com.calvotro.core.model.CloverInfo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkModule_ProvideCloverInterceptorFactory implements
        Factory<CloverHeaderInterceptor> {
    private final NetworkModule module;
    private final Provider<CloverInfo> cloverInfoProvider;

    public NetworkModule_ProvideCloverInterceptorFactory(NetworkModule module,
                                                         Provider<CloverInfo> cloverInfoProvider) {
        // Java assert runs only when the JVM enables assertions, so otherwise a null argument is
        // stored without complaint.
        assert module != null;
        this.module = module;
        assert cloverInfoProvider != null;
        this.cloverInfoProvider = cloverInfoProvider;
    }

    @Override
    public CloverHeaderInterceptor get() {
        // Builds a new interceptor on every get(), with a value freshly taken from
        // cloverInfoProvider, the way CloverHeaderInterceptor_Factory does; without an
        // AcceptLanguage it sends no Accept-Language header.
        CloverHeaderInterceptor interceptor = new CloverHeaderInterceptor();
        // The info is set before the interceptor is returned, so callers never receive one without
        // it.
        CloverHeaderInterceptor_MembersInjector.injectCloverInfo(interceptor, cloverInfoProvider.get());
        return interceptor;
    }

    /**
     * Static entry point returning a new factory that caches nothing between calls.
     */
    public static Factory<CloverHeaderInterceptor> create(NetworkModule module,
                                                          Provider<CloverInfo> cloverInfoProvider) {
        return new NetworkModule_ProvideCloverInterceptorFactory(module, cloverInfoProvider);
    }
}
