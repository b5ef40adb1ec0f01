// Stand-in for the Unity LevelPlay SDK (com.unity3d.mediation): init, which starts the ironSource SDK
// stand-in (com.ironsource.mediationsdk.IronSource) for the legacy ad formats, and the types of the
// new ad API. init needs a non-blank app key; its listener is called on the calling thread.
package com.unity3d.mediation

import android.content.Context
import com.ironsource.mediationsdk.IronSource

object LevelPlay {
    enum class AdFormat { BANNER, INTERSTITIAL, REWARDED }

    const val ERROR_INVALID_APP_KEY = 501

    @JvmStatic
    fun init(context: Context, initRequest: LevelPlayInitRequest, initListener: LevelPlayInitListener) {
        if (initRequest.appKey.isBlank()) {
            return initListener.onInitFailed(LevelPlayInitError(ERROR_INVALID_APP_KEY, "App key is blank"))
        }
        IronSource.onInitialized(initRequest.appKey)
        initListener.onInitSuccess(LevelPlayConfiguration(initRequest.userId, initRequest.legacyAdFormats))
    }
}

class LevelPlayInitRequest private constructor(
    val appKey: String,
    val legacyAdFormats: List<LevelPlay.AdFormat>,
    val userId: String?
) {
    class Builder(private val appKey: String) {
        private var legacyAdFormats = emptyList<LevelPlay.AdFormat>()
        private var userId: String? = null

        fun withLegacyAdFormats(legacyAdFormats: List<LevelPlay.AdFormat>) = apply { this.legacyAdFormats = legacyAdFormats }

        fun withUserId(userId: String) = apply { this.userId = userId }

        fun build() = LevelPlayInitRequest(appKey, legacyAdFormats, userId)
    }
}

class LevelPlayConfiguration internal constructor(val userId: String?, val legacyAdFormats: List<LevelPlay.AdFormat>)

data class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

/** [revenue] is what one impression earns (USD). */
data class LevelPlayAdInfo(
    val adUnitId: String,
    val auctionId: String,
    val adNetwork: String,
    val revenue: Double,
    val precision: String
)

data class LevelPlayAdError(val adUnitId: String?, val errorCode: Int, val errorMessage: String)

class LevelPlayAdSize private constructor(val width: Int, val height: Int) {
    override fun toString() = "LevelPlayAdSize(${width}x$height)"

    companion object {
        @JvmField val BANNER = LevelPlayAdSize(320, 50)
        @JvmField val LEADERBOARD = LevelPlayAdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = LevelPlayAdSize(300, 250)
    }
}
