// Stand-in for the adjoe Playtime SDK's init options (io.adjoe.sdk.PlaytimeOptions).
package io.adjoe.sdk;

public class PlaytimeOptions {
    PlaytimeParams params;
    String userId;

    public PlaytimeOptions setParams(PlaytimeParams params) { this.params = params; return this; }

    public PlaytimeOptions setUserId(String userId) { this.userId = userId; return this; }
}
