/*
 * Sealed set of ad-loading failures, so a when over NativeAdsError can cover every subtype without
 * an else branch.
 */
package com.ellavex.nativeads.models

sealed class NativeAdsError(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    class NetworkError(
        message: String,
        cause: Throwable? = null,
    ) : NativeAdsError(message, cause)

    /**
     * NoFill and NotEnabled have default messages, so callers can build them with no arguments.
     */
    class NoFill(
        message: String = "No eligible campaigns",
    ) : NativeAdsError(message)

    class InvalidResponse(
        message: String,
        cause: Throwable? = null,
    ) : NativeAdsError(message, cause)

    class ConfigurationError(
        message: String,
    ) : NativeAdsError(message)

    class NotEnabled(
        message: String = "Native ads not enabled for this app",
    ) : NativeAdsError(message)
}
