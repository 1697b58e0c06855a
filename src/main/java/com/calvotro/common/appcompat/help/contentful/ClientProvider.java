package com.calvotro.common.appcompat.help.contentful;

import com.calvotro.common.CommonApplication;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.contentful.java.cda.CDAClient;

/**
 * Contentful's delivery client for the help center's space, built from the app's config: the
 * delivery endpoint (uri "contentful", whose host the config gives as it does the server's), the
 * space and its access token.
 */
public class ClientProvider {

    public static CDAClient get() {
        CloverConfig config = CloverConfig.instance(CommonApplication.appContext);
        return CDAClient.builder()
                .setEndpoint(config.get(C.uri.contentful).toString())
                .setSpace(config.get(C.string.contentful_space))
                .setToken(config.get(C.string.contentful_token))
                .build();
    }
}
