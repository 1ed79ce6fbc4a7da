/*
 * Looks up an installed package and reads its display label, optionally in a chosen locale, by
 * building a context for that package with an overridden configuration.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

public class PackageUtils {

    /** null when pkg is empty or not installed. */
    public static PackageInfo getPackageInfo(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppLabel(PackageInfo info, PackageManager pm) {
        return String.valueOf(info.applicationInfo.loadLabel(pm));
    }

    /** The app's label in the given locale; the plain label when it has no label resource. */
    public static String getLocalizedAppLabel(Context context, PackageManager pm, PackageInfo info, String pkg,
                                              Locale locale) {
        // A labelRes of 0 means the label is a literal string rather than a resource, so there is
        // nothing to look up per locale.
        int labelRes = info.applicationInfo.labelRes;
        if (labelRes != 0) {
            try {
                Context pkgContext = context.createPackageContext(pkg, 0);
                // The configuration is copied so that setting the locale changes only the new
                // context, not the package context's own configuration.
                Configuration conf = new Configuration(pkgContext.getResources().getConfiguration());
                conf.setLocale(locale);
                // getText resolves labelRes against the package's resources in the new locale. A
                // missing package or resource throws and falls through to the plain label.
                return String.valueOf(pkgContext.createConfigurationContext(conf).getResources().getText(labelRes));
            } catch (Exception e) {
                // falls back to the plain label
            }
        }
        return getAppLabel(info, pm);
    }
}
