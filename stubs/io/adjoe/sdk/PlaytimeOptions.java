// Stand-in for the adjoe Playtime SDK's init options (io.adjoe.sdk.PlaytimeOptions).
package io.adjoe.sdk;

public class PlaytimeOptions {
    public PlaytimeOptions setParams(PlaytimeParams params) { return this; }

    public PlaytimeOptions setUserId(String userId) { return this; }
}
