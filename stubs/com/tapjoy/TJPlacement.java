// Stand-in for the Tapjoy SDK's placement (com.tapjoy.TJPlacement): content is ready once requested
// while connected; showing it opens StandInOfferwallActivity.
package com.tapjoy;

import android.content.Intent;

public class TJPlacement {
    private final String name;
    final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() { return name; }

    public boolean isContentReady() { return contentReady; }

    /**
     * Unlike the Tapjoy SDK, which asks its servers and calls back later, this stub calls back at
     * once on the calling thread.
     */
    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(-1, "Tapjoy not connected"));
            return;
        }
        contentReady = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public void showContent() {
        if (!contentReady || !Tapjoy.isConnected()) return;
        contentReady = false;
        Tapjoy.shownPlacement = this;
        Tapjoy.appContext.startActivity(new Intent(Tapjoy.appContext, StandInOfferwallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        listener.onContentShow(this);
    }
}
