// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): initialisation. It succeeds for a mediation service that names itself; ads load only after it.
package com.facebook.ads;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {}

    public static boolean isInitialized(Context context) { return initialized; }

    public static InitSettingsBuilder buildInitSettings(Context context) { return new InitSettingsBuilder(); }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    public static final class InitSettingsBuilder {
        private final List<String> placementIds = new ArrayList<>();
        private String mediationService;
        private InitListener listener;

        public InitSettingsBuilder withPlacementIds(List<String> ids) { placementIds.addAll(ids); return this; }

        public InitSettingsBuilder withMediationService(String service) { mediationService = service; return this; }

        public InitSettingsBuilder withInitListener(InitListener initListener) { listener = initListener; return this; }

        /**
         * Unlike the real SDK, where naming a mediation service is optional and initialisation
         * runs in the background, this stub fails unless a service is named, and it calls the
         * listener before initialize returns.
         */
        public void initialize() {
            final boolean success = mediationService != null && !mediationService.trim().isEmpty();
            if (success) initialized = true;
            final String message = success ? "Initialized" : "A mediation service must name itself";
            if (listener != null) listener.onInitialized(new InitResult() {
                public boolean isSuccess() { return success; }
                public String getMessage() { return message; }
                @Override public String toString() { return "InitResult(" + success + ", " + message + ")"; }
            });
        }
    }

    /** Why a load of this placement, with this bid payload (or none), is refused; null when it may load. */
    static AdError loadError(Context context, String placementId, String bidPayload) {
        if (!initialized) return new AdError(AdError.NOT_INITIALIZED, "The SDK has not been initialized");
        if (placementId == null || !placementId.matches("\\d+_\\d+")) return new AdError(AdError.INVALID_PLACEMENT, "Invalid placement id " + placementId);
        if (bidPayload != null && !BidderTokenProvider.isBidFor(context, bidPayload)) return new AdError(AdError.INVALID_BID, "The bid payload was not made for this device");
        return null;
    }
}
