/*
 * Produces localized strings from primary Resources and, when secondary Resources are given, joins
 * both translations through a format pattern resource. Whether output is bilingual is fixed at
 * construction by whether secondary resources exist.
 */
package com.calvotro.common2;

import android.content.res.Resources;

import com.calvotro.common.analytics.ALog;

public class BilingualStringGenerator implements StringGenerator {

    private Resources primaryResources;
    private Resources secondaryResources;
    private boolean isBilingual;
    private int pattern;

    /**
     * Without secondary resources the strings are the primary ones alone; with them, the pattern
     * resource joins the two.
     */
    public BilingualStringGenerator(Resources primaryResources, Resources secondaryResources, int pattern) {
        this.primaryResources = primaryResources;
        this.secondaryResources = secondaryResources;
        this.isBilingual = secondaryResources != null;
        this.pattern = pattern;
    }

    @Override
    public String getString(int resId) {
        // The null array makes the overload below use the plain lookup instead of formatting with
        // arguments.
        return getString(resId, (Object[]) null);
    }

    @Override
    public String getString(int resId, Object... data) {
        String primary = data == null ? primaryResources.getString(resId) : primaryResources.getString(resId, data);
        if (!isBilingual) {
            return primary;
        }

        String secondary = data == null ? secondaryResources.getString(resId) : secondaryResources.getString(resId, data);
        // Equal texts mean the secondary locale gives no distinct translation, so a warning is
        // logged and the primary alone is returned rather than a doubled string.
        if (primary.equals(secondary)) {
            ALog.w(this, "No translation provided in locale=%s for resId=%d, string=%s", BilingualLocaleUtils.getPrimaryLocale(secondaryResources), resId, primary);
            return primary;
        }
        // The pattern is read from the primary resources, with the primary text as its first
        // argument and the secondary text as its second.
        return primaryResources.getString(pattern, primary, secondary); // bilingual string
    }

}
