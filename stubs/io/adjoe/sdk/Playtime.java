// Stand-in for the adjoe Playtime SDK (io.adjoe.sdk): only the members PlaytimeProvider calls. init
// succeeds for a non-blank SDK hash; the catalog is StandInCatalogActivity. UA params, the user id and user
// events only go to adjoe's servers, and rewards are server-to-server, so the stand-in keeps none of them.
package io.adjoe.sdk;

import android.content.Context;
import android.content.Intent;

public final class Playtime {
    private static boolean initialized;

    private Playtime() {}

    public static String getVersion() { return "stand-in"; }

    public static void setUAParams(Context context, PlaytimeParams params) {}

    public static void init(Context context, String sdkHash, PlaytimeOptions options, PlaytimeInitialisationListener listener) {
        if (sdkHash == null || sdkHash.trim().isEmpty()) {
            initialized = false;
            listener.onInitialisationError(new IllegalArgumentException("Invalid SDK hash"));
            return;
        }
        initialized = true;
        listener.onInitialisationFinished();
    }

    public static void sendUserEvent(Context context, int type, String extra, PlaytimeParams params) {}

    public static Intent getCatalogIntent(Context context, PlaytimeParams params) {
        if (!initialized) throw new IllegalStateException("Playtime not initialised");
        return new Intent(context, StandInCatalogActivity.class)
                .putExtra("placement", params == null ? null : params.placement);
    }
}
