/*
 * Turns the untyped adapter configuration map into a LevelPlayInitParams value. createFrom reads
 * each known key and converts its value through toString. It fails with InvalidConfiguration only
 * when the app key is missing, and every other setting falls back to null or false. Keys named as
 * disabling a feature are inverted before being stored, so those features default to on, and
 * consent is parsed from the same map by Consent.createFrom.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

internal data class LevelPlayInitParams(
    val appKey: String,
    val userId: String?,
    val enableIntegrationTestSuite: Boolean,
    val autoReloadFullscreenDisabled: Boolean,
    val automaticRewardedDisabled: Boolean,
    val enableDebugLogs: Boolean,
    val useNewBannerAPI: Boolean,
    val useNewInterstitialAPI: Boolean,
    val trackNetworkState: Boolean,
    val consent: Consent,
    val priceFloor: Double?
) {
    companion object {
        private const val ADAPTER_IRON_SOURCE_APP_KEY = "app_key"
        private const val ADAPTER_USER_ID = "adapter_user_id"
        private const val ADAPTER_PRICE_FLOOR = "_pf"
        private const val ADAPTER_LEVELPLAY_TEST_SUITE = "adapter_levelplay_test_suite"
        private const val ADAPTER_LEVELPLAY_RELOAD_FULLSCREEN_DISABLED = "adapter_levelplay_reload_fullscreen_disabled"
        private const val ADAPTER_LEVELPLAY_AUTO_REWARDED_DISABLED = "adapter_levelplay_auto_rewarded_disabled"
        private const val ADAPTER_LEVELPLAY_DEBUG_LOGS = "adapter_irs_debug_logs"
        private const val ADAPTER_LEVELPLAY_NEW_BANNER_API_DISABLED = "adapter_levelplay_new_banner_api_disabled"
        private const val ADAPTER_LEVELPLAY_NEW_INTERSTITIAL_API = "adapter_levelplay_new_interstitial_api"
        private const val ADAPTER_LEVELPLAY_TRACK_NETWORK_STATE_DISABLED = "adapter_levelplay_track_network_state_disabled"

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayInitParams> {
            // Any non-null value is accepted and turned into a string, so a numeric value such as
            // 12345 becomes "12345"; only an absent or null entry fails the parse.
            val appKey = params[ADAPTER_IRON_SOURCE_APP_KEY]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)

            val userId = params[ADAPTER_USER_ID]?.toString()
            // A value that does not parse as a number is treated like a missing one: "0.25" gives
            // 0.25, but "abc" gives null.
            val priceFloor = params[ADAPTER_PRICE_FLOOR]?.toString()?.toDoubleOrNull()

            // String.toBoolean is true only for "true", ignoring case, so "1" or "yes" read as
            // false; a Boolean true turns into the string "true" and is accepted.
            val enableIntegrationTestSuite = params[ADAPTER_LEVELPLAY_TEST_SUITE]?.toString()?.toBoolean() ?: false
            val autoReloadFullscreenDisabled = params[ADAPTER_LEVELPLAY_RELOAD_FULLSCREEN_DISABLED]?.toString()?.toBoolean() ?: false
            val automaticRewardedDisabled = params[ADAPTER_LEVELPLAY_AUTO_REWARDED_DISABLED]?.toString()?.toBoolean() ?: false
            val enableDebugLogs = params[ADAPTER_LEVELPLAY_DEBUG_LOGS]?.toString()?.toBoolean() ?: false
            val newBannerApiDisabled = params[ADAPTER_LEVELPLAY_NEW_BANNER_API_DISABLED]?.toString()?.toBoolean() ?: false
            val trackNetworkStateDisabled = params[ADAPTER_LEVELPLAY_TRACK_NETWORK_STATE_DISABLED]?.toString()?.toBoolean() ?: false
            // Unlike the banner setting, the new interstitial API is opt-in: it stays off unless
            // this key is true.
            val useNewInterstitialApi = params[ADAPTER_LEVELPLAY_NEW_INTERSTITIAL_API]?.toString()?.toBoolean() ?: false

            // Once the app key is present, the result is always a success, and malformed optional
            // values never cause an error.
            return success(
                LevelPlayInitParams(
                    appKey = appKey,
                    userId = userId,
                    enableIntegrationTestSuite = enableIntegrationTestSuite,
                    autoReloadFullscreenDisabled = autoReloadFullscreenDisabled,
                    automaticRewardedDisabled = automaticRewardedDisabled,
                    enableDebugLogs = enableDebugLogs,
                    useNewBannerAPI = !newBannerApiDisabled,
                    useNewInterstitialAPI = useNewInterstitialApi,
                    trackNetworkState = !trackNetworkStateDisabled,
                    consent = Consent.createFrom(params),
                    priceFloor = priceFloor
                )
            )
        }
    }
}
