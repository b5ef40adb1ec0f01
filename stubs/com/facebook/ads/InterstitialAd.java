// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the interstitial (see FullscreenAd).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) { super(context, placementId); }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() { return new InterstitialAdLoadConfigBuilder(); }

    /**
     * The real SDK loads the interstitial in the background and calls back later, but this stub
     * calls the listener before loadAd returns.
     */
    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        load(listener, config.bid);
    }

    @Override AdListener listener() { return listener; }

    @Override void displayed() { if (listener != null) listener.onInterstitialDisplayed(this); }

    @Override void closed() { if (listener != null) listener.onInterstitialDismissed(this); }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;
        final String bid;

        InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener adListener) { listener = adListener; return this; }

        public InterstitialAdLoadConfigBuilder withBid(String bidPayload) { bid = bidPayload; return this; }

        public InterstitialLoadAdConfig build() { return new InterstitialLoadAdConfig(listener, bid); }
    }
}
