package com.weldedor.android.xmediator.core.internal

import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.utils.logging.Category

internal val Category.Companion.Banner: Category get() = bannerCategory
internal val Category.Companion.default: Category get() = defaultCategory
private val bannerCategory = Category("BANNER")
private val defaultCategory = Category("XMEDIATOR")

/** An ad being loaded, by its placement. */
internal data class AdHandle(val placementId: String)

/** A logger's tag. */
internal data class TaggedLogger(val tag: String)

/** Tracking settings, as logged when tracking starts. */
internal data class TrackingConfig(val settings: Map<String, Any?>)

/** One instance's load result in a waterfall. */
internal data class LoadResult(val instanceId: String, val network: String, val ecpm: Double?, val filled: Boolean)

internal data class ServerBidResult(val partner: String, val ecpm: Double, val payload: String?)

internal data class ClientBidResult(val partner: String, val ecpm: Double)

internal data class AdInstance(val id: String, val network: String, val parameters: Map<String, Any?>)

internal data class Waterfall(val id: String, val name: String, val instances: List<AdInstance>)

internal data class PreviousResults(val results: List<LoadResult>)

enum class AdVisibility { Shown, Hidden }

class VisibilityTracker(var shown: Boolean = false)

/** Names the SDK whose code an ANR stack trace runs in (its error code), or null when it is not the SDK's. */
internal interface ConsentRegistry {
    fun attribute(stackTrace: Array<StackTraceElement>): String?
}

internal fun interface AnrSaver {
    operator fun invoke(errorCode: String, message: String?, stackTrace: Array<StackTraceElement>)
}

/** "Type: message", then each cause as "; caused by Type: message". */
internal fun Exception.formatError(sb: StringBuilder): String {
    var error: Throwable? = this
    while (error != null) {
        if (error !== this) sb.append("; caused by ")
        sb.append(error.javaClass.simpleName).append(": ").append(error.message)
        error = error.cause?.takeIf { it !== error }
    }
    return sb.toString()
}

/** Runs [block] now when on the main thread, else posts it there. */
internal fun runOnMainThread(block: () -> Unit) {
    val main = Looper.getMainLooper()
    if (Looper.myLooper() == main) block() else Handler(main).post(block)
}
