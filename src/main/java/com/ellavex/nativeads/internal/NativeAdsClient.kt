/*
 * Fetches a native ad by POSTing a JSON NativeAdRequest to baseUrl plus "/get-native-ad" and
 * parsing the reply into a NativeAdResponse. It also fires tracker URLs with plain GETs. Both
 * calls run synchronously on the caller's thread through one shared OkHttpClient and Moshi
 * instance. Any failure, whether HTTP, I/O or parsing, surfaces as NativeAdsError.NetworkError
 * wrapping the cause.
 */
package com.ellavex.nativeads.internal

import com.ellavex.nativeads.models.NativeAdRequest
import com.ellavex.nativeads.models.NativeAdResponse
import com.ellavex.nativeads.models.NativeAdsError
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class NativeAdsClient(
    private val baseUrl: String,
) {
    private val client = OkHttpClient()
    private val json = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val nativeAdRequestAdapter = json.adapter(NativeAdRequest::class.java)
    private val nativeAdResponseAdapter = json.adapter(NativeAdResponse::class.java)

    @Throws(NativeAdsError.NetworkError::class)
    fun fetchAd(request: NativeAdRequest): NativeAdResponse {
        val requestBody = nativeAdRequestAdapter
            .toJson(request)
            .toRequestBody("application/json".toMediaType())

        val httpRequest = Request.Builder()
            .url("$baseUrl/get-native-ad")
            .post(requestBody)
            .build()

        return try {
            val response = client.newCall(httpRequest).execute()
            // The body is read before the status is checked, so a missing body fails first even on
            // an error status. A non-2xx reply is reported only by its code and message.
            val body = response.body?.string() ?: throw IOException("Empty response body")

            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}: ${response.message}")
            }

            // A JSON null document makes fromJson return null, and that becomes an error instead
            // of a null result.
            nativeAdResponseAdapter.fromJson(body) ?: throw IOException("Failed to parse response")
        } catch (e: Exception) {
            throw NativeAdsError.NetworkError("Failed to fetch ad", e)
        }
    }

    @Throws(NativeAdsError.NetworkError::class)
    fun trackEvent(trackerUrl: String) {
        val httpRequest = Request.Builder()
            .url(trackerUrl)
            .get()
            .build()

        try {
            // The response content is ignored. A non-2xx status raises no error; only a failure to
            // get a response does.
            client.newCall(httpRequest).execute().close()
        } catch (e: Exception) {
            throw NativeAdsError.NetworkError("Failed to track event", e)
        }
    }
}
