// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the rewarded video (see FullscreenAd); the reward comes when the
// video has played to its end.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullscreenAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) { super(context, placementId); }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() { return new RewardedVideoAdLoadConfigBuilder(); }

    /**
     * The real SDK loads the rewarded video in the background and calls back later, but this stub
     * calls the listener before loadAd returns.
     */
    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        load(listener, config.bid);
    }

    @Override AdListener listener() { return listener; }

    @Override void displayed() {}

    @Override void videoEnded() { if (listener != null) listener.onRewardedVideoCompleted(); }

    @Override void closed() { if (listener != null) listener.onRewardedVideoClosed(); }

    public static final class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener listener;
        final String bid;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;
        private String bid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener adListener) { listener = adListener; return this; }

        public RewardedVideoAdLoadConfigBuilder withBid(String bidPayload) { bid = bidPayload; return this; }

        public RewardedVideoLoadAdConfig build() { return new RewardedVideoLoadAdConfig(listener, bid); }
    }
}
