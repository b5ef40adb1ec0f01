// Stand-in for the Tapjoy SDK (com.tapjoy): only the members TapjoyProvider calls. It never contacts a
// server: connect succeeds for a non-blank SDK key, placements always have content, and the offerwall is
// StandInOfferwallActivity, whose "complete offer" button credits the currency.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import java.util.Hashtable;

public final class Tapjoy {
    static final String CURRENCY = "Coins";
    private static TJEarnedCurrencyListener earnedCurrencyListener;
    static Context appContext;
    static TJPlacement shownPlacement;
    private static int balance;

    private Tapjoy() {}

    public static String getVersion() { return "stand-in"; }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) { earnedCurrencyListener = listener; }

    public static void setDebugEnabled(boolean enabled) {}

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        if (sdkKey == null || sdkKey.trim().isEmpty()) {
            appContext = null;
            listener.onConnectFailure(1, "Invalid SDK key");
            return;
        }
        appContext = context.getApplicationContext();
        listener.onConnectSuccess();
    }

    public static boolean isConnected() { return appContext != null; }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) { return new TJPlacement(name, listener); }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        if (!isConnected()) listener.onGetCurrencyBalanceResponseFailure("Not connected");
        else listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
    }

    public static void onActivityStart(Activity activity) {}

    public static void onActivityStop(Activity activity) {}

    /** Called by the offerwall activity when the user completes an offer. */
    static void earn(int amount) {
        balance += amount;
        if (earnedCurrencyListener != null) earnedCurrencyListener.onEarnedCurrency(CURRENCY, amount);
    }
}
