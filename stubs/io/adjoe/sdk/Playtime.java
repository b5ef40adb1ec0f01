// Stand-in for the adjoe Playtime SDK (io.adjoe.sdk): only the members PlaytimeProvider calls. init
// succeeds for a non-blank SDK hash; the catalog is StandInCatalogActivity. Rewards are server-to-server,
// so nothing is reported to the app.
package io.adjoe.sdk;

import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public final class Playtime {
    private static boolean initialized;
    private static PlaytimeParams uaParams;
    private static String userId;
    private static final List<Integer> userEvents = new ArrayList<>();

    private Playtime() {}

    public static String getVersion() { return "stand-in"; }

    public static void setUAParams(Context context, PlaytimeParams params) { uaParams = params; }

    public static void init(Context context, String sdkHash, PlaytimeOptions options, PlaytimeInitialisationListener listener) {
        if (sdkHash == null || sdkHash.trim().isEmpty()) {
            initialized = false;
            listener.onInitialisationError(new IllegalArgumentException("Invalid SDK hash"));
            return;
        }
        userId = options.userId;
        if (options.params != null) uaParams = options.params;
        initialized = true;
        listener.onInitialisationFinished();
    }

    public static void sendUserEvent(Context context, int type, String extra, PlaytimeParams params) {
        if (initialized) userEvents.add(type);
    }

    public static Intent getCatalogIntent(Context context, PlaytimeParams params) {
        if (!initialized) throw new IllegalStateException("Playtime not initialised");
        return new Intent(context, StandInCatalogActivity.class)
                .putExtra("placement", params == null ? null : params.placement)
                .putExtra("user_id", userId);
    }
}
