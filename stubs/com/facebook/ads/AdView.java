// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the banner view. It loads under the same rules as the full-screen
// ads; once loaded it logs its impression when it is on screen (attached to a window), and a tap on
// it is a click.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final String bidPayload;
    private AdListener listener;
    private boolean loaded;
    private boolean impressionLogged;
    private boolean destroyed;

    public AdView(Context context, String placementId, String bidPayload) {
        super(context);
        this.placementId = placementId;
        this.bidPayload = bidPayload;
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (loaded && AdView.this.listener != null) AdView.this.listener.onAdClicked(AdView.this);
            }
        });
    }

    @Override public String getPlacementId() { return placementId; }

    public AdViewLoadConfigBuilder buildLoadAdConfig() { return new AdViewLoadConfigBuilder(); }

    /**
     * The real Audience Network SDK loads the banner in the background and calls the listener
     * later, but this stub decides the load and calls onError or onAdLoaded before loadAd returns.
     */
    public void loadAd(AdViewLoadConfig config) {
        if (destroyed) return;
        listener = config.listener;
        String bid = config.bid != null ? config.bid : bidPayload;
        AdError error = AudienceNetworkAds.loadError(getContext(), placementId, bid);
        if (listener == null) return;
        if (error != null) {
            listener.onError(this, error);
            return;
        }
        loaded = true;
        listener.onAdLoaded(this);
        logImpressionIfOnScreen();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpressionIfOnScreen();
    }

    private void logImpressionIfOnScreen() {
        if (loaded && !destroyed && !impressionLogged && isAttachedToWindow() && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }

    @Override public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }

    public static final class AdViewLoadConfig {
        final AdListener listener;
        final String bid;

        AdViewLoadConfig(AdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener listener;
        private String bid;

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) { listener = adListener; return this; }

        public AdViewLoadConfigBuilder withBid(String bidPayload) { bid = bidPayload; return this; }

        public AdViewLoadConfig build() { return new AdViewLoadConfig(listener, bid); }
    }
}
