/*
 * Builds ACTION_VIEW intents for a QQ group link or any URL and starts them through one shared
 * helper, so both public calls report success or failure the same way.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * Opens QQ's join-group page or a web page; false when nothing can handle it.
 */
public class IntentLauncher {

    /**
     * The join key is appended to the end of this constant without escaping, so it becomes the
     * tail of the already percent-encoded url parameter.
     */
    private static final String QQ_GROUP_URI =
            "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";

    private static final IntentLauncher instance = new IntentLauncher();

    public static IntentLauncher getInstance() {
        return instance;
    }

    /** key: the group's join key. */
    public boolean launchQq(Context context, String key) {
        return view(context, QQ_GROUP_URI + key);
    }

    public boolean openWebPage(Context context, String url) {
        return view(context, url);
    }

    private boolean view(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Without NEW_TASK, startActivity throws when the context is not an Activity, such as
            // the Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            ConsoleLogger.error(e);
            return false;
        }
    }
}
