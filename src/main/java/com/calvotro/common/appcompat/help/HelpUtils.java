/*
 * Builds help-center URLs from the merchant's country and a list of supported countries.
 * getSupportedLocale picks a "language-COUNTRY" locale, getMyHelpBaseUrl turns that locale into a
 * base URL, the article and category overloads append a permalink, and addDeviceToUrl adds a
 * device-type query parameter. HELP_URL is both the fallback and a marker: when the base URL
 * equals it, no device parameter is added and the article URLs come back null.
 */
package com.calvotro.common.appcompat.help;

import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.os.ConfigurationCompat;

import com.calvotro.common.appcompat.help.contentful.Config;
import com.calvotro.common.appcompat.help.vault.Article;
import com.calvotro.common.appcompat.help.vault.Category;
import com.calvotro.common.appcompat.help.vault.Language;
import com.calvotro.common.appcompat.help.vault.SupportedCountry;
import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.util.Platform;

import java.util.List;

public class HelpUtils {
    private static final String HELP_URL = "https://help.calvotro.com/";

    public static String getMyHelpBaseUrl(Clover clover, List<SupportedCountry> supportedCArray) {
        String baseUrl = HELP_URL;

        // With no Clover or no countries, the fallback is returned without a device parameter.
        if (clover == null || supportedCArray == null || supportedCArray.isEmpty())
            return baseUrl;

        // getSupportedLocale can return null, and the String overload then returns HELP_URL, so
        // the device parameter is added only to a real localized URL.
        baseUrl = getMyHelpBaseUrl(clover, getSupportedLocale(clover, supportedCArray));
        if (!baseUrl.equals(HELP_URL)) {
            baseUrl = addDeviceToUrl(baseUrl);
        }
        return baseUrl;
    }

    // Builds <base web url>/<country>/<language>/<microcopy>/ from a "language-COUNTRY" locale
    public static String getMyHelpBaseUrl(Clover clover, String selLocale) {
        String baseUrl = HELP_URL;

        if (selLocale != null && clover != null) {
            // "de-DE" splits into lang "de" and country "de", giving base/de/de/hilfe/. A locale
            // with no hyphen makes strs[1] throw ArrayIndexOutOfBoundsException.
            String[] strs = selLocale.split("-");
            String lang = strs[0].toLowerCase();
            String country = strs[1].toLowerCase();
            baseUrl = clover.getBaseWebUrl() + "/" + country
                    + "/" + lang + "/" + Config.HELP_MICROCOPY_MAP.get(lang) + "/";

        }
        return baseUrl;
    }

    public static String getMyArticleUrl(String baseurl, Article artObj) {
        String aId = null;
        if (artObj != null) {
            aId = artObj.getPermalink();
        }
        return getMyarticleUrl(baseurl, aId);
    }

    public static String getMyArticleUrl(String baseurl, Category categoryObj) {
        String aId = null;
        if (categoryObj != null) {
            aId = categoryObj.getPermalink();
        }
        return getMyarticleUrl(baseurl, aId);
    }

    private static String getMyarticleUrl(String baseurl, String aId) {
        String myArticleUrl = null;
        // Returns null when the base is the fallback or the permalink is missing; otherwise it
        // appends the permalink and a slash, then adds the device parameter.
        if (!HELP_URL.equals(baseurl) && aId != null) {
            myArticleUrl = baseurl + aId + "/";
            myArticleUrl = addDeviceToUrl(myArticleUrl);
        }
        return myArticleUrl;
    }

    public static String getSupportedLocale(Clover clover, List<SupportedCountry> supportedCArray) {
        if (supportedCArray == null || supportedCArray.isEmpty())
            return null;

        // The merchant address country is the key, matched against each entry case-insensitively.
        String selCountryCode = clover.getMerchant().getAddress().getCountry();
        String selLocale = selCountryCode;

        // The device's first system locale supplies the preferred language.
        String merchantLanguage = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();

        for (SupportedCountry supportedCArr : supportedCArray) {
            // Preview-mode entries are skipped, and the first matching non-preview entry decides
            // the result.
            if (selCountryCode.equalsIgnoreCase(supportedCArr.getCountry())
                    && !supportedCArr.isPreviewMode()) {
                List<Language> supportedToast = supportedCArr.getLanguages();

                // The first listed language is the default, replaced by the system language if the
                // entry supports it. For country "US", languages [en, es] and system language
                // "es", the result is "es-US".
                selLocale = supportedToast.get(0).getLanguageCode() + "-" + selCountryCode;
                for (Language supportedObject : supportedToast) {
                    if (merchantLanguage.equalsIgnoreCase(supportedObject.getLanguageCode())) {
                        selLocale = merchantLanguage + "-" + selCountryCode;
                        break;
                    }
                }
                return selLocale;
            }
        }
        return null;
    }

    public static String addDeviceToUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        String param = null;
        // Platforms are checked in this order and the first match wins. If none matches, the URL
        // is only parsed and rebuilt.
        if (Platform.isCloverStation())
            param = "station";
        else if (Platform.isCloverMobile())
            param = "mobile";
        else if (Platform.isCloverMini())
            param = "mini";
        else if (Platform.isCloverFlex())
            param = "flex";
        if (param != null) {
            // URLs containing HELP_URL get "userDevice"; all others get "device".
            if (url.contains(HELP_URL)) {
                builder.appendQueryParameter("userDevice", param);
            } else {
                builder.appendQueryParameter("device", param);
            }
        }
        uri = builder.build();
        url = uri.toString();
        return url;
    }

}
