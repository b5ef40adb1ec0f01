/*
 * Answers feature-flag questions from string toggles held in two sets: a public set replaced
 * through setToggles and an internal set replaced through setInternalToggles. A flag counts as on
 * when its exact string is in either set, so neither set can switch off a flag the other holds.
 * Most properties are single membership checks. Those built on a "_disabled" key are negated, so
 * the feature stays on until that flag arrives. Per-network queries lowercase the network name,
 * build a key from it, and return false for a null name. A few properties also require another
 * property to be true.
 */
package com.drabenex.xmediator.core.utils

import java.util.Locale
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.jvm.JvmStatic

@Suppress("MaxLineLength")
object XMediatorToggles {
    /**
     * Concurrent sorted sets let any thread query flags while another thread replaces the
     * contents, without external locking.
     */
    private val toggles = ConcurrentSkipListSet<String>()
    private val internalToggles = ConcurrentSkipListSet<String>()
    /**
     * Builds a new union on every read, so a string held in both sets appears once and later
     * changes to either set do not affect a previously returned value.
     */
    internal val all: Set<String> get() = toggles + internalToggles

    /**
     * Matching is exact and case-sensitive, so "Ad_Repository" does not match the key
     * "ad_repository".
     */
    private fun isToggleEnabled(toggle: String) = toggles.contains(toggle) || internalToggles.contains(toggle)

    /**
     * Turns impression tracking on through either an all-networks key or a per-network enable key,
     * and a per-network disable key overrides both. For example, with network "AdMob" and type
     * "banner", having "xmediator_all_networks_sdk_banner_impression_enabled" and
     * "xmediator_admob_sdk_banner_impression_disabled" both set gives false.
     */
    private fun isImpressionTrackingEnabled(networkName: String?, adType: String): Boolean {
        if (networkName == null) return false
        // Locale.ENGLISH keeps the key the same whatever the device locale is, so a Turkish
        // default locale cannot turn "I" into a dotless "ı" and miss the flag.
        val lowerNetworkName = networkName.lowercase(Locale.ENGLISH)
        val isAllNetworsksSdkImpressionEnabled = isToggleEnabled("xmediator_all_networks_sdk_${adType}_impression_enabled")
        return (isAllNetworsksSdkImpressionEnabled || isToggleEnabled("xmediator_${lowerNetworkName}_sdk_${adType}_impression_enabled")) &&
                !isToggleEnabled("xmediator_${lowerNetworkName}_sdk_${adType}_impression_disabled")
    }

    @JvmStatic
    fun setToggles(toggles: Set<String>) {
        // Replaces the set instead of merging into it, so passing an empty set turns off every
        // public flag while the internal flags stay as they are.
        this.toggles.clear()
        this.toggles.addAll(toggles)
    }

    /**
     * Has the same replace-not-merge behaviour as setToggles but touches only the internal set,
     * which is read through the same union.
     */
    internal fun setInternalToggles(toggles: Set<String>) {
        this.internalToggles.clear()
        this.internalToggles.addAll(toggles)
    }

    /**
     * Needs the global "io_dispatcher_networks" flag plus no opt-out for this network. For
     * example, "Foo" is switched off by "io_dispatcher_foo_disabled".
     */
    fun ioDispatcherNetworkEnabled(networkName: String?): Boolean {
        if (networkName == null) return false
        val lowerNetworkName = networkName.lowercase(Locale.ENGLISH)
        return isToggleEnabled("io_dispatcher_networks") && !isToggleEnabled("io_dispatcher_${lowerNetworkName}_disabled")
    }

    /**
     * Reads the same per-network opt-out key as ioDispatcherNetworkEnabled, so one
     * "io_dispatcher_<name>_disabled" flag switches off both behaviours for that network.
     */
    fun adRepoIODispatcherNetworkEnabled(networkName: String?): Boolean {
        if (networkName == null) return false
        val lowerNetworkName = networkName.lowercase(Locale.ENGLISH)
        return isToggleEnabled("ad_repository_destroy_io") && !isToggleEnabled("io_dispatcher_${lowerNetworkName}_disabled")
    }

    /**
     * "fullscreen" becomes the ad-type part of every impression key, for example
     * "xmediator_all_networks_sdk_fullscreen_impression_enabled".
     */
    internal fun trackNetworkSdkFullscreenImpressionEnabled(networkName: String?): Boolean {
        return isImpressionTrackingEnabled(networkName, "fullscreen")
    }

    /**
     * Uses "banner" as the ad-type part, so banner and fullscreen impression tracking are toggled
     * independently per network.
     */
    internal fun trackNetworkSdkBannerImpressionEnabled(networkName: String?): Boolean {
        return isImpressionTrackingEnabled(networkName, "banner")

    }
    /**
     * Unlike impression tracking, there is no per-network disable key here: either the
     * all-networks flag or the network's own enable flag is enough to return true.
     */
    fun autorefreshNetworkSdkEnabled(networkName: String?) : Boolean {
        if (networkName == null) return false
        val lowerNetworkName = networkName.lowercase(Locale.ENGLISH)
        return isToggleEnabled("autorefresh_all_networks_sdk_enabled") || isToggleEnabled("autorefresh_${lowerNetworkName}_sdk_enabled")
    }

    /**
     * Plain membership getters like this one are evaluated on every read, so a later setToggles
     * call changes their result straight away.
     */
    internal val useTopActivity: Boolean get() = isToggleEnabled("context_use_top_activity")
    internal val useTopActivities: Boolean get() = isToggleEnabled("context_use_top_activities")
    /**
     * Reads adRepository_1_0, which is declared below. Getters run at call time, so declaration
     * order does not matter, and this returns false unless "ad_repository_1_0" is also set.
     */
    internal val adRepositorySingleLoadEnabled: Boolean get() = isToggleEnabled("ad_repository_single_load") && adRepository_1_0
    /**
     * Like single load, fill-on-close is gated on "ad_repository_1_0" as well as on its own key.
     */
    internal val adRepositoryFillOnCloseEnabled: Boolean get() = isToggleEnabled("ad_repository_fill_on_close") && adRepository_1_0
    internal val adRepository_1_0: Boolean get() = isToggleEnabled("ad_repository_1_0")
    internal val isAdRepository: Boolean get() = isToggleEnabled("ad_repository")
    internal val isAdRepositorySmallCache: Boolean get() = isToggleEnabled("ad_repository_small_cache")
    internal val isAdRepositoryMemoryAware: Boolean get() = isToggleEnabled("ad_repository_memory_aware")
    internal val isAdRepositoryMemoryAwareSkipWaterfall: Boolean get() = isToggleEnabled("ad_repository_memory_aware_sw")
    internal val isAdRepositoryMemoryAwareLimiter: Boolean get() = isToggleEnabled("ad_repository_memory_aware_limiter")
    internal val isAdRepositoryNoBufferFastFillDisable: Boolean get() = isToggleEnabled("ad_repository_no_buffer_fast_fill_disabled")
    internal val isAdRepositoryMemoryAwareCache: Boolean get() = isToggleEnabled("ad_repository_memory_aware_cache")
    /**
     * Negated key: banners in the ad repository stay on until "ad_repository_ban_disabled" is
     * present.
     */
    internal val adRepositoryBannerEnabled: Boolean get() = !isToggleEnabled("ad_repository_ban_disabled")
    /**
     * The filler needs both its own key and "ad_repository_memory_aware", so setting only
     * "ad_repository_ma_filler" gives false.
     */
    internal val adRepositoryMemoryAwareFillerEnabled get() = isToggleEnabled("ad_repository_ma_filler") && isAdRepositoryMemoryAware
    internal val adRepositoryResetRetryOnClose: Boolean get() = isToggleEnabled("ad_repository_reset_retry_on_close")
    /**
     * Negated key: this returns true until the retry-filter disable flag is set, despite the
     * "Always" in the name.
     */
    internal val isAdRepositoryRetryAlways: Boolean get() = !isToggleEnabled("ad_repository_retry_filter_disabled")
    internal val isAdRepositoryFillDelay: Boolean get() = isToggleEnabled("ad_repository_fill_delay")
    internal val isAdRepositoryFillRetry: Boolean get() = !isToggleEnabled("ad_repository_fill_retry_disable")
    internal val isAdRepositoryDelayBannerConsume: Boolean get() = isToggleEnabled("ad_repository_delay_banner_consume")
    internal val isAdRepoFailRequestWithLinealRetry: Boolean get() = isToggleEnabled("ad_repo_fail_lineal_retry")
    internal val adRepoFillerRefactor: Boolean get() = isToggleEnabled("ad_repo_filler_refactor")
    /**
     * From here the negated properties default to true when no toggles have been set, and the
     * plain ones default to false.
     */
    internal val adapterVersionsEnabled: Boolean get() = !isToggleEnabled("xmediator_adapter_versions_disabled")
    internal val isPopulateExtrasEnabled: Boolean get() = isToggleEnabled("xmediator_populate_extras_enabled")
    internal val isApplicationErrorTrackingEnabled: Boolean get() = !isToggleEnabled("xmediator_is_application_error_tracking_disabled")
    internal val isConsentInformationEnabled: Boolean get() = !isToggleEnabled("xmediator_consent_information_disabled")
    internal val hasConsentByHasUserConsentEnabled: Boolean get() = isToggleEnabled("hasconsent_by_hasuserconsent")
    internal val gdprAppliesByEconomicAreaEnabled: Boolean get() = isToggleEnabled("gdprapplies_by_economicarea")
    internal val isAllowBannerReloadingEnabled: Boolean get() = !isToggleEnabled("xmediator_allow_banner_ads_reloading_disabled")
    internal val isAllowBannerDisableAutorefresh: Boolean get() = isToggleEnabled("xmediator_allow_banner_disable_autorefresh")
    internal val isPostbidAfterFfiEnabled: Boolean get() = isToggleEnabled("postbid_after_ffi")
    internal val isClientSessionIdForStatsEnabled: Boolean get() = !isToggleEnabled("client_session_id_for_stats_disabled")
    internal val isFullscreenScreenshotsReportEnabled: Boolean get() = isToggleEnabled("fullscreen_screenshots_report")
    internal val isDynamicStatsEnabled: Boolean get() = !isToggleEnabled("dynamic_stats_disabled")
    internal val isDebuggerSuiteEnabled: Boolean get() = !isToggleEnabled("xmediator_debugger_suite_disabled")
    internal val isCleanWaterfallCacheEnabled: Boolean get() = !isToggleEnabled("xmediator_is_clean_waterfall_cache_disabled")
    internal val isCleanSavedIsChildDirectedEnabled: Boolean
        get() = isToggleEnabled(
            "xmediator_clean_saved_is_child_directed_enabled"
        )
    internal val isDebuggerSuiteShakeDetectionEnabled: Boolean
        get() = !isToggleEnabled(
            "xmediator_debugger_suite_shake_detection_disabled"
        )

    internal val isDebuggingSuiteEventViewerEnabled: Boolean get() = !isToggleEnabled("debugging_suite_event_viewer_disabled")
    internal val isDebuggingSuiteToolsEnabled: Boolean get() = isToggleEnabled("debugging_suite_testing_tools")
    internal val isFastFirstImpressionEnabled: Boolean get() = !isToggleEnabled("xmediator_fast_first_impression_disabled")
    internal val isBufferEnabled: Boolean get() = !isToggleEnabled("xmediator_buffer_disabled")
    internal val isSendReportsToApiEnabled: Boolean get() = !isToggleEnabled("xmediator_send_error_reports_to_api_disabled")
    internal val isSendReportsRetryEnabled: Boolean get() = !isToggleEnabled("xmediator_send_error_reports_retry_disabled")
    internal val isCircuitBreakerEnabled: Boolean get() = !isToggleEnabled("xmediator_is_circuit_breaker_disabled")
    internal val isCMPConsentStringEnabled: Boolean get() = !isToggleEnabled("xmediator_consent_strings_disabled")
    /**
     * Returns true when the flag is present, so here true means remote logging is disabled, the
     * opposite sense of the negated "Enabled" properties.
     */
    internal val isRemoteLoggingDisabled: Boolean get() = isToggleEnabled("xmediator_remote_logging_disabled")
    /**
     * Like isRemoteLoggingDisabled, true here means the latency behaviour is switched off.
     */
    internal val isLatencyFixDisabled: Boolean get() = isToggleEnabled("xmediator_latency_fix_disabled")
    internal val isDebuggingSuiteHeliumMetaAdapterEnabled: Boolean get() = isToggleEnabled("debugging_suite_helium_meta_adapter")
    internal val fullscreenRelaxedStateMachineEnabled: Boolean get() = isToggleEnabled("xmediator_fullscreen_relaxed_state_machine_enabled")
    internal val instanceCachingPostbid: Boolean get() = isToggleEnabled("instance_caching_postbid")
    internal val initMessageLogEnabled: Boolean get() = !isToggleEnabled("xmediator_init_message_log_disabled")
    internal val bannerNetworkMissingImpression: Boolean get() = isToggleEnabled("banner_network_missing_impression")
    /**
     * Takes the flag directly, so true switches off obstruction checks for banner viewability.
     */
    internal val viewabilityObstructionDisabled: Boolean get() = isToggleEnabled("banner_viewability_obstructed_disabled")
    internal val viewabilityTransparencyDisabled: Boolean get() = isToggleEnabled("banner_viewability_transparency_disabled")
    /**
     * Independent of viewabilityTransparencyDisabled. Both can be true at once, and callers decide
     * which one wins.
     */
    internal val viewabilityTransparencyRestrictiveEnabled: Boolean get() = isToggleEnabled("banner_viewability_restrictive_transparency")
    internal val bannerImpressionErrorEnabled: Boolean get() = !isToggleEnabled("banner_impression_error_disabled")
    internal val isConsentResolverEnabled: Boolean get() = isToggleEnabled("adapter_consent_resolver")
    /**
     * Only reports the flag; what a null do-not-sell value becomes is decided by the callers.
     */
    internal val doNotSellFalseOnNull: Boolean get() = isToggleEnabled("donotsell_false_on_null")
    internal val carrierInfoEnabled: Boolean get() = !isToggleEnabled("carrier_info_disabled")
    internal val devicePropertiesEnabled: Boolean get() = !isToggleEnabled("xmediator_device_properties_tracking_disabled")
    internal val healthTrackingEnabled: Boolean get() = isToggleEnabled("xmediator_health_tracking_enabled")
    internal val trackingEnabled: Boolean get() = !isToggleEnabled("xmediator_tracking_disabled")
    internal val crashTrackingEnabled: Boolean get() = !isToggleEnabled("xmediator_crash_tracking_disabled")
    internal val anrTrackingEnabled: Boolean get() = !isToggleEnabled("xmediator_anr_tracking_disabled")
    internal val memoryProviderFix: Boolean get() = !isToggleEnabled("memory_provider_fix_disabled")
    internal val statsLocalEnabled: Boolean get() = !isToggleEnabled("xmediator_historic_cpm_load_stats_properties_disabled")
    internal val mediationNameMappingsCacheEnabled: Boolean get() = !isToggleEnabled("mediation_name_mappings_cache_disabled")
    internal val resetMediationNameMappingsCache: Boolean get() = isToggleEnabled("reset_mediation_name_mappings_cache")
    internal val fullscreenCheckAdapterIsReady: Boolean get() = isToggleEnabled("fullscreen_check_adapter_is_ready")
    internal val isBannerManualLoadForceAutorefreshEnabled: Boolean get() = isToggleEnabled("banner_manual_load_force_autorefresh")
    internal val isInstanceCachingEnabled: Boolean get() = isToggleEnabled("instance_caching")
    internal val isInstanceCachingNotLimitEnabled: Boolean get() = isToggleEnabled("instance_caching_no_limit")
    internal val isInstanceSoftTimeoutEnabled: Boolean get() = !isToggleEnabled("instance_soft_timeout_disabled")
    /**
     * Needs "instance_caching" to be present and "instance_caching_already_loaded_disabled" to be
     * absent. With no toggles set it is false, because the base flag defaults to off.
     */
    internal val isInstanceCachingAlreadyLoadedEnabled: Boolean get() = !isToggleEnabled("instance_caching_already_loaded_disabled") && isInstanceCachingEnabled
    internal val detectStrictModeViolationsEnabled: Boolean
        get() = isToggleEnabled(
            "xmediator_detect_strict_mode_violations_enabled"
        )

    internal val forceTestDevice: Boolean get() = isToggleEnabled("xmediator_force_test_device")
    /**
     * Live testing is on by default but also switches off when "xmediator_debugger_suite_disabled"
     * is set, so disabling the debugger suite disables it too.
     */
    internal val liveTestingEnabled: Boolean get() = !isToggleEnabled("xmediator_live_testing_disabled") && isDebuggerSuiteEnabled
    internal val trackWebViewProperties: Boolean get() = isToggleEnabled("track_web_view_properties")
    internal val trackNativeCrashes: Boolean get() = isToggleEnabled("track_native_crashes")
    /**
     * True means exponential backoff for banners is turned off.
     */
    internal val bannerExponentialBackoffDisabled: Boolean get() = isToggleEnabled("xmediator_banner_exponential_backoff_disabled")
    internal val filterSkippedClientBids: Boolean get() = !isToggleEnabled("filter_skipped_client_bids_disabled")
    internal val isBackgroundPostbidEnabled: Boolean get() = isToggleEnabled("background_postbid_enabled")
    internal val sendCacheReport: Boolean get() = isToggleEnabled("send_cache_report")
    internal val sendBestCachedAdToNextPhase: Boolean get() = isToggleEnabled("ad_rep_send_best_cached_next_phase")
    internal val sendABTestsInErrors: Boolean get() = isToggleEnabled("send_ab_tests_in_errors")
    /**
     * Negated key: the override applies unless "reported_ecpm_override_disabled" is set.
     */
    internal val reportedEcpmOverride: Boolean get() = !isToggleEnabled("reported_ecpm_override_disabled")
    internal val bannerAppBidderSizeEnabled: Boolean get() = !isToggleEnabled("xmediator_banner_app_bidder_size_disabled")
    internal val bannerRequestCancellingFixEnabled: Boolean get() = !isToggleEnabled("xmediator_banner_request_cancelling_fix_disabled")
    internal val isMetaViaAdMobDebugEnabled: Boolean get() = isToggleEnabled("xmediator_is_meta_via_admob_debug_enabled")
    internal val xifaInAdapterEnabled: Boolean get() = isToggleEnabled("xifa_in_adapter")
    internal val isRequestBodyCompressionEnabled: Boolean get() = !isToggleEnabled("request_body_compression_disabled")
    /**
     * The key says "timeout" although the property name says "Time", so search for the key string
     * when tracing this flag.
     */
    internal val clearTimeControlCallbackOnCancel: Boolean get() = !isToggleEnabled("clear_timeout_control_callback_disabled")
    internal val debuggingSuiteHeliumAdapters: Boolean get() = !isToggleEnabled("debugging_suite_helium_adapters_disabled")
    internal val ffiLegacyComparisonEnabled: Boolean get() = isToggleEnabled("ffi_legacy_comparison_enabled")
    internal val useClientLifecycleId: Boolean get() = !isToggleEnabled("use_client_lifecycle_id_disabled")
    /**
     * True turns the client session reset off, the reverse sense of the neighbouring
     * useClientLifecycleId.
     */
    internal val clientSessionResetDisabled: Boolean get() = isToggleEnabled("client_session_reset_disabled")
    internal val debuggingSuiteDeveloperSettings: Boolean get() = isToggleEnabled("debugging_suite_developer_settings")
    internal val contextDisableDefaultProvider: Boolean get() = isToggleEnabled("context_disable_default_provider")
    /**
     * Negated key: blocking descendant focusability in banners stays on unless its disable flag is
     * present.
     */
    internal val isBannerBlockDescendantsFocusabilityEnabled: Boolean get() = !isToggleEnabled("xmediator_banner_block_descendants_focusability_disabled")
}
