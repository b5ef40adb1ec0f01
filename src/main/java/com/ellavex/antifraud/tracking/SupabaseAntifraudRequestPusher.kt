/*
 * Serializes an antifraud tracking request to JSON with Moshi and POSTs it synchronously over
 * OkHttp to a track-antifraud-event path, authenticating with an x-api-key header. push builds the
 * body, gets the URL from resolveAntifraudEndpoint, runs the call on the caller's thread, and logs
 * then throws IOException on any non-2xx reply. The base URL is looked up again on every push,
 * with a built-in default as fallback.
 */
package com.ellavex.antifraud.tracking

import android.util.Log
import com.ellavex.antifraud.model.TrackAntifraudRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client caps connect, read, write and the whole call at 10 seconds each, so a single
 * push blocks for at most about 10 seconds.
 */
class SupabaseAntifraudRequestPusher(
    private val apiKey: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build(),
) : TrackAntifraudRequestPusher {

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val adapter: JsonAdapter<TrackAntifraudRequest> =
        moshi.adapter(TrackAntifraudRequest::class.java)
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    @Throws(IOException::class)
    override fun push(request: TrackAntifraudRequest) {
        val body = adapter.toJson(request).toRequestBody(mediaType)
        val endpoint = resolveAntifraudEndpoint()
        val httpRequest = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", apiKey)
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()

        // use closes the response even when the failure branch throws. The body is read first so
        // the error can quote the server's reply, for example "... 401 Unauthorized - {details}".
        client.newCall(httpRequest).execute().use { response ->
            val bodyText = response.body?.string()
            if (!response.isSuccessful) {
                val message = "Failed to push antifraud request: ${response.code} ${response.message}${bodyText?.let { " - $it" } ?: ""}"
                Log.w(TAG, message)
                throw IOException(message)
            }
        }
    }

    private fun resolveAntifraudEndpoint(): String {
        val runtimeBaseUrl = try {
            // The base URL is read by reflection at runtime. Any failure, such as a missing class
            // or getter or a non-String value, yields null and falls back to the default.
            val internalClass = Class.forName("com.example.offerwallsdk.internal.SupabaseConfigKt")
            internalClass.getDeclaredMethod("getSupabaseBaseUrl").invoke(null) as? String
        } catch (_: Exception) {
            null
        }

        // A blank or whitespace-only runtime value counts as absent. Trimming trailing slashes
        // avoids a double slash, so "base/v1/" becomes "base/v1/track-antifraud-event".
        val baseUrl = runtimeBaseUrl?.trim()?.takeIf { it.isNotBlank() }
            ?: DEFAULT_SUPABASE_FUNCTIONS_BASE_URL

        return "${baseUrl.trimEnd('/')}/track-antifraud-event"
    }

    companion object {
        private const val TAG = "AntifraudReqPush"
        private const val DEFAULT_SUPABASE_FUNCTIONS_BASE_URL =
            "https://functions.example/functions/v1"
    }
}
