/*
 * Builds a Locale from a tag such as "en_US" or "en-US", and reads the first locale of a Resources
 * configuration, choosing the locale list on API 24 and later and the deprecated single field
 * before that.
 */
package com.calvotro.common2;

import android.content.res.Resources;
import android.os.Build;

import com.calvotro.common.util.Utils;

import java.util.Locale;

public class BilingualLocaleUtils {

    public static Locale constructLocaleFromLanguageTag(String languageTag) {
        if (Utils.nullOrEmpty(languageTag)) return null;
        String language;
        String country = "";
        String variant = "";

        // Both separators split, so "en-US-POSIX" gives language en, country US, variant POSIX;
        // parts past the third are dropped.
        String[] tags = languageTag.split("_|-");
        language = tags[0];
        if (tags.length > 1) {
            country = tags[1];
        }
        if (tags.length > 2) {
            variant = tags[2];
        }
        return new Locale(language, country, variant);
    }

    public static Locale getPrimaryLocale(Resources resources) {
        if (Build.VERSION.SDK_INT >= 24) {
            return resources.getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return resources.getConfiguration().locale;
        }
    }
}
