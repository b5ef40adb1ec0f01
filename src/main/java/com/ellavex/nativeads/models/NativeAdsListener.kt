/*
 * Every callback has an empty default body, so implementers override only the events they need.
 */
package com.ellavex.nativeads.models

interface NativeAdsListener {
    fun onAdLoaded(nativeAd: NativeAd) {}
    fun onAdError(error: NativeAdsError) {}
    fun onAdImpressionTracked(adId: String) {}
    fun onAdViewableTracked(adId: String) {}
    fun onAdClicked(adId: String) {}
}
