// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the listener of a rewarded video.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
