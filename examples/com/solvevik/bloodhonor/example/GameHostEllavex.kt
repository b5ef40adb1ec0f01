package com.solvevik.bloodhonor.example

import com.ellavex.nativeads.unity.UnityNativeAdsBridge
import com.example.offerwallsdk.unity.UnityOfferwallBridge

const val NATIVE_ADS_OBJECT = "NativeAdsManager"

/*
 * The game's part for antifraud and native ads, as steps of [GameHostExample]: each calls the
 * Unity bridge as the game's C# does and, where one answers, waits for its UnitySendMessage.
 */

/** After OnConfigFetched the game hands the fetched config (its `safety` block) to antifraud, with its key for tracking. */
fun GameHostExample.initializeAntifraud(): Boolean =
    UnityOfferwallBridge.initializeAntifraud() &&
        UnityOfferwallBridge.configureAntifraud(UnityOfferwallBridge.getLastRawConfigResponse(), APP_ID, API_KEY)

/** Before one of its own ads the game lets antifraud act on the player's tap (telemetry from the C# side). */
fun GameHostExample.executeAntifraudAction(requestId: String, adSpace: String?, telemetryJson: String? = null) =
    call("OnAntifraudActionResult") { UnityOfferwallBridge.executeAntifraudAction(requestId, adSpace, telemetryJson) }

fun GameHostExample.initializeNativeAds(appId: String = APP_ID) =
    call("OnNativeAdsInitialized", "OnNativeAdsInitializationFailed") { UnityNativeAdsBridge.initialize(NATIVE_ADS_OBJECT, appId) }

fun GameHostExample.requestNativeAd(placement: String, segmentIdsJson: String? = null) =
    call("OnNativeAdLoaded", "OnNativeAdError") { UnityNativeAdsBridge.requestAd(placement, null, PLAYER_ID, segmentIdsJson) }

/** The ad's view is on screen. */
fun GameHostExample.showNativeAd() = call("OnNativeAdImpressionTracked") { UnityNativeAdsBridge.trackImpression() }

fun GameHostExample.clickNativeAd() = call("OnNativeAdClicked") { UnityNativeAdsBridge.handleClick() }

/** The ad's video reports how far it has played, in percent. */
fun GameHostExample.playNativeVideo(vararg percents: Int) = percents.forEach { UnityNativeAdsBridge.trackVideoProgress(it) }
