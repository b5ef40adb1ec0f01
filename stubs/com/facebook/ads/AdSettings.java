// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): process-wide ad settings.
package com.facebook.ads;

public final class AdSettings {
    private static volatile boolean testMode;

    private AdSettings() {}

    public static void setTestMode(boolean enabled) { testMode = enabled; }

    public static boolean isTestMode() { return testMode; }
}
