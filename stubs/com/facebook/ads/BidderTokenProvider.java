// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the token that a server-side auction passes on to the network, one per install.
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class BidderTokenProvider {
    private BidderTokenProvider() {}

    public static String getBidderToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.facebook.ads.standin", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).apply();
        }
        return "fbt1." + context.getPackageName() + "." + installId;
    }

    /** Whether a bid payload came from an auction that was given this install's token. */
    static boolean isBidFor(Context context, String payload) {
        return payload.startsWith(getBidderToken(context) + ":");
    }
}
