// Stand-in for the NorroVia offerwall SDK (io.norrovia.offerwall): the static members NorroViaProvider
// reaches by reflection. Rewards earned in StandInOfferwallActivity wait per ad unit until CheckReward; the
// user id, advertising id and aff subs only go to NorroVia's servers, so they are not kept.
package io.norrovia.offerwall;

import android.content.Context;
import io.norrovia.offerwall.domain.RewardCallback;
import io.norrovia.offerwall.domain.RewardResponse;
import java.util.HashMap;
import java.util.Map;

public final class MCOfferwallSDK {
    private static String apiKey;
    private static final Map<String, Integer> pendingRewards = new HashMap<>();

    private MCOfferwallSDK() {}

    public static void Init(Context context, String key) {
        if (key == null || key.trim().isEmpty()) throw new IllegalArgumentException("api key is required");
        apiKey = key;
    }

    public static boolean isInitialized() { return apiKey != null; }

    public static void SetUserId(String id) {}

    public static void SetAdvertisingId(String id) {}

    public static void setAffSub1(String v) {}

    public static void setAffSub2(String v) {}

    public static void setAffSub3(String v) {}

    public static void setAffSub4(String v) {}

    public static void setAffSub5(String v) {}

    public static void CheckReward(String adUnitId, RewardCallback callback) {
        if (!isInitialized()) {
            callback.onError("SDK not initialized");
            return;
        }
        Integer amount;
        synchronized (pendingRewards) {
            amount = pendingRewards.remove(adUnitId);
        }
        if (amount != null) callback.OnRewardReceived(new RewardResponse(amount));
    }

    /** Called by the offerwall activity when the user completes an offer. */
    static void credit(String adUnitId, int amount) {
        synchronized (pendingRewards) {
            Integer old = pendingRewards.get(adUnitId);
            pendingRewards.put(adUnitId, (old == null ? 0 : old) + amount);
        }
    }
}
