// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): what the interstitial and the rewarded video share. An ad loads
// once the SDK is initialised, for a well-formed placement id and (if any) a bid made for this device;
// show puts it on standin.AdScreen, where the user's click, watching to the end and closing come back
// as listener calls. A shown ad is used up: it is invalidated and shows no more.
package com.facebook.ads;

import android.content.Context;
import standin.AdScreen;

abstract class FullscreenAd implements Ad {
    final Context context;
    private final String placementId;
    private boolean loaded;
    private boolean invalidated;
    private boolean destroyed;
    private AdScreen.Ad onScreen;

    FullscreenAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override public String getPlacementId() { return placementId; }

    public boolean isAdLoaded() { return loaded; }

    public boolean isAdInvalidated() { return invalidated; }

    void load(AdListener listener, String bidPayload) {
        if (destroyed) return;
        AdError error = AudienceNetworkAds.loadError(context, placementId, bidPayload);
        if (listener == null) return;
        if (error != null) {
            listener.onError(this, error);
        } else {
            loaded = true;
            invalidated = false;
            listener.onAdLoaded(this);
        }
    }

    public boolean show() {
        if (!loaded || invalidated || destroyed) return false;
        final AdListener listener = listener();
        AdScreen.Ad screenAd = new AdScreen.Ad() {
            @Override public void onClick() { if (listener != null) listener.onAdClicked(FullscreenAd.this); }
            @Override public void onVideoEnd() { videoEnded(); }
            @Override public void onClose() { onScreen = null; closed(); }
        };
        if (!AdScreen.show(screenAd)) return false;
        onScreen = screenAd;
        invalidated = true;
        displayed();
        if (listener != null) listener.onLoggingImpression(this);
        return true;
    }

    @Override public void destroy() {
        destroyed = true;
        loaded = false;
        if (onScreen != null) AdScreen.remove(onScreen);
        onScreen = null;
    }

    abstract AdListener listener();

    abstract void displayed();

    void videoEnded() {}

    abstract void closed();
}
