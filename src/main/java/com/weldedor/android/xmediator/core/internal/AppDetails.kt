/*
 * Holds an app's key, bundle, version and adapter versions, plus fixed platform and SDK strings.
 * Two instances are equal only when all seven values match, and the hash folds in the same seven
 * values.
 */
package com.weldedor.android.xmediator.core.internal

class AppDetails constructor(
    val appKey: String,
    val bundleId: String,
    val appVersion: String,
    val clientVersion: String?,
    val adapterVersions: Map<String, String>
) {
    /**
     * Set the same on every instance, so it never makes two instances differ, yet equals and
     * hashCode still include it.
     */
    val platform = "android"
    val sdkVersion = "1.77.0"

    /**
     * Uses the standard multiply-by-31 fold; a null clientVersion adds 0, which keeps it
     * consistent with equals treating two nulls as equal.
     */
    override fun hashCode(): Int {
        var result = appKey.hashCode()
        result = 31 * result + platform.hashCode()
        result = 31 * result + sdkVersion.hashCode()
        result = 31 * result + bundleId.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + (clientVersion?.hashCode() ?: 0)
        result = 31 * result + adapterVersions.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppDetails) return false

        if (appKey != other.appKey) return false
        if (platform != other.platform) return false
        if (sdkVersion != other.sdkVersion) return false
        if (bundleId != other.bundleId) return false
        if (appVersion != other.appVersion) return false
        if (clientVersion != other.clientVersion) return false
        if (adapterVersions != other.adapterVersions) return false

        return true
    }

    /**
     * Lists every field, including the fixed platform and sdkVersion.
     */
    override fun toString(): String {
        return "AppDetails(appKey=$appKey, platform=$platform, sdkVersion=$sdkVersion, bundleId=$bundleId, " +
            "appVersion=$appVersion, clientVersion=$clientVersion, adapterVersions=$adapterVersions)"
    }
}
