/*
 * Builds the HTTP stack: TLS material (trust and key manager factories, a TLS 1.2 socket factory
 * and connection specs), interceptors, and a Jackson ObjectMapper with its converter. From these
 * it assembles an OkHttpClient and a Retrofit bound to a base URL. The methods keep no state and
 * take their inputs as parameters, so the caller decides sharing and order.
 * provideSSLSocketFactory needs the key and trust factories, provideOkHttpClient needs the socket
 * factory, specs and interceptors, and provideRetrofit needs the client, URL and converter
 * factories.
 */
package com.calvotro.core.di.module;

import com.calvotro.core.di.Network;
import com.calvotro.core.interceptor.CloverHeaderInterceptor;
import com.calvotro.core.interceptor.GzipRequestInterceptor;
import com.calvotro.core.interceptor.LogInterceptor;
import com.calvotro.core.model.CloverInfo;
import com.calvotro.core.serializer.AvroSerializer;
import com.calvotro.core.serializer.JSONObjectSerializer;
import com.calvotro.core.util.Tls12SocketFactory;
import com.calvotro.sdk.JSONifiable;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONObject;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetworkModule {

    /**
     * All three timeouts are in seconds, applied separately to connecting, writing and reading.
     */
    private static final int CONNECT_TIMEOUT = 20;
    private static final int WRITE_TIMEOUT = 30;
    private static final int READ_TIMEOUT = 30;

    public NetworkModule() {
    }

    public String provideURL(String baseURL, CloverInfo cloverInfo) {
        if (baseURL == null || baseURL.isEmpty()) {
            return cloverInfo.getUrl();
        }
        return baseURL;
    }

    @Network
    public OkHttpClient provideOkHttpClient(List<ConnectionSpec> connectionSpecs, TrustManagerFactory trustManagerFactory, SSLSocketFactory sslSocketFactory, CloverHeaderInterceptor headerInterceptor, LogInterceptor logInterceptor, GzipRequestInterceptor gzipRequestInterceptor, HostnameVerifier hostnameVerifier) {
        // The trust manager handed to OkHttp must match the one inside sslSocketFactory, so the
        // first manager from the same factory is cast to X509TrustManager. Application
        // interceptors run in the order added: headers are set first, gzip sees them, and the log
        // interceptor sees the final request. With redirects off, 3xx responses come back to the
        // caller unchanged.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                .connectionSpecs(connectionSpecs)
                .addInterceptor(headerInterceptor)
                .addInterceptor(gzipRequestInterceptor)
                .addInterceptor(logInterceptor)
                .followRedirects(false)
                .followSslRedirects(false)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .hostnameVerifier(hostnameVerifier)
                .build();
    }

    @Network
    public Retrofit provideRetrofit(String baseURL, OkHttpClient client, CallAdapter.Factory rxJava2CallAdapterFactory, Converter.Factory converterFactory) {
        // Retrofit uses the first converter factory that accepts a type. Scalars is registered
        // first, so String and primitive bodies bypass Jackson while every other type goes to
        // converterFactory.
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(baseURL)
                .addCallAdapterFactory(rxJava2CallAdapterFactory)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(converterFactory)
                .build();
    }

    @Network
    public List<ConnectionSpec> provideConnectionSpec() {
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .allEnabledCipherSuites()
                .build();
        connectionSpecs.add(cs);
        connectionSpecs.add(ConnectionSpec.CLEARTEXT);
        return connectionSpecs;
    }

    @Network
    public SSLSocketFactory provideSSLSocketFactory(KeyManagerFactory keyManagerFactory, TrustManagerFactory trustManagerFactory) {
        try {
            // The null SecureRandom makes init use the platform default. The key managers supply
            // the client-side credentials and the trust managers decide which servers are
            // accepted.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return new Tls12SocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            return null;
        }
    }

    @Network
    public TrustManagerFactory provideTrustManagerFactory(KeyStore trustStore) {
        try {
            // Trust decisions come only from the supplied store, using the platform's default
            // algorithm.
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
            return trustFactory;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return null;
        }
    }

    @Network
    public KeyManagerFactory provideKeyManagerFactory(KeyStore keyStore) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key store is read with a null password.
            kmf.init(keyStore, null);
            return kmf;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Network
    public Converter.Factory provideJsonConverterFactory(ObjectMapper om) {
        // With no mapper, Jackson's default ObjectMapper is used, so the custom serializers and
        // lenient settings below do not apply.
        if (om == null) {
            return JacksonConverterFactory.create();
        }
        return JacksonConverterFactory.create(om);
    }

    @Network
    public CallAdapter.Factory provideRxJava2AdapterFactory() {
        return RxJava2CallAdapterFactory.create();
    }

    @Network
    public LogInterceptor provideLogInterceptor() {
        return new LogInterceptor();
    }

    @Network
    public GzipRequestInterceptor provideGzipRequestInterceptor() {
        return new GzipRequestInterceptor();
    }

    @Network
    public ObjectMapper provideObjectMapper() {
        // Custom serializers handle JSONifiable and JSONObject values. Reading tolerates unknown
        // properties and turns unknown enum values into null, and writing an object with no
        // properties yields an empty object instead of an error.
        final SimpleModule module = new SimpleModule();
        module.addSerializer(JSONifiable.class, new AvroSerializer());
        module.addSerializer(JSONObject.class, new JSONObjectSerializer());
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        objectMapper.registerModule(module);
        return objectMapper;
    }

}
