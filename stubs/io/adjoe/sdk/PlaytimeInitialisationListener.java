// Stand-in for the adjoe Playtime SDK's init callback (io.adjoe.sdk.PlaytimeInitialisationListener).
package io.adjoe.sdk;

public interface PlaytimeInitialisationListener {
    void onInitialisationFinished();
    void onInitialisationError(Exception exception);
}
