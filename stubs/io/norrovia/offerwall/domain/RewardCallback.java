// Stand-in for the NorroVia SDK's reward callback (io.norrovia.offerwall.domain.RewardCallback).
package io.norrovia.offerwall.domain;

public interface RewardCallback {
    void OnRewardReceived(RewardResponse response);
    void onError(String message);
}
