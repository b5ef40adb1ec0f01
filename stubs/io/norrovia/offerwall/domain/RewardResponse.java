// Stand-in for the NorroVia SDK's reward answer, read by NorroViaProvider through GetRewardInVirtualCurrency.
package io.norrovia.offerwall.domain;

public class RewardResponse {
    private final int amount;

    public RewardResponse(int amount) { this.amount = amount; }

    public int GetRewardInVirtualCurrency() { return amount; }
}
