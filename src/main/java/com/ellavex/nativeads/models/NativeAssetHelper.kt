/*
 * Stateless lookups over an ad's asset list. Every accessor goes through getAsset, so all of them
 * use its case-insensitive, first-match type lookup.
 */
package com.ellavex.nativeads.models

object NativeAssetHelper {
    fun getAsset(assets: List<NativeAsset>, type: String): NativeAsset? {
        return assets.firstOrNull { it.type.equals(type, ignoreCase = true) }
    }

    fun getAssetValue(assets: List<NativeAsset>, type: String): String? {
        return getAsset(assets, type)?.value
    }

    fun getAssetUrl(assets: List<NativeAsset>, type: String): String? {
        val asset = getAsset(assets, type)
        // urlValue is preferred over url; the result is null when both are null or when no asset
        // matches.
        return asset?.urlValue ?: asset?.url
    }

    fun getAssetNumber(assets: List<NativeAsset>, type: String): Double? {
        return getAsset(assets, type)?.number
    }

    fun getVideoDurationMs(assets: List<NativeAsset>): Long? {
        return getAsset(assets, "video")?.videoDurationMs
    }
}
