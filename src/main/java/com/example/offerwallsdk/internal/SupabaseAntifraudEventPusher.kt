/*
 * Serializes a single offerwall event into a JSON envelope and posts it synchronously to a fixed
 * endpoint with an API key header. push builds the body through buildRequestBody, which fills
 * top-level fields and a nested properties object through putValue, then sends it and raises an
 * exception on any failure instead of returning a status. Serialization failures are logged and
 * turned into a null body, which push then reports as an IllegalStateException; non-2xx responses
 * become an IOException.
 */
package com.example.offerwallsdk.internal

import android.util.Log
import com.example.offerwallsdk.OfferwallEvent
import com.example.offerwallsdk.OfferwallEventPusher
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.collections.toList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client caps the whole call and each connect, read and write phase at ten seconds.
 */
internal class SupabaseAntifraudEventPusher(
    private val endpoint: String,
    private val apiKey: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
) : OfferwallEventPusher {

    override fun push(event: OfferwallEvent) {
        val body = buildRequestBody(event)
            ?: throw IllegalStateException("Failed to serialize event ${event.type}")
        Log.d(TAG, "Sending antifraud event ${event.type} to Supabase")
        val request = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", apiKey)
            .addHeader("Content-Type", CONTENT_TYPE)
            .post(body)
            .build()

        // execute blocks the calling thread until the response arrives, and use closes the
        // response even when the IOException below is thrown.
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string()
            if (!response.isSuccessful) {
                val message = "Failed to push antifraud event ${event.type}: ${response.code} ${response.message}" +
                    if (bodyString != null) " - $bodyString" else ""
                Log.w(TAG, message)
                throw IOException(message)
            }
            val successDetails = if (bodyString.isNullOrBlank()) "" else ": $bodyString"
            Log.d(TAG, "Antifraud event ${event.type} stored (${response.code})$successDetails")
        }
    }

    private fun buildRequestBody(event: OfferwallEvent): RequestBody? {
        // Any exception inside, including the missing-appId check, is caught here, so callers only
        // see a null result.
        return runCatching {
            val appId = event.appId?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Missing appId for antifraud event ${event.type}")
            val json = JSONObject()
            json.put("event_name", event.type)
            // A String "user_id" data entry takes precedence; otherwise the event's xifa is sent.
            putValue(json, "user_id", (event.data["user_id"] as? String) ?: event.xifa)
            json.put("platform", event.platform)
            putValue(json, "lifecycle_id", event.lifecycleId ?: event.data["lifecycle_id"])
            putValue(json, "event_properties", buildEventProperties(event))
            putValue(json, "country", event.country)
            putValue(json, "app_version", event.appVersion)
            putValue(json, "sdk_version", event.sdkVersion)
            json.put("device_model", event.deviceModel)
            json.put("os_version", event.osVersion)
            putValue(json, "session_id", event.data["session_id"])
            putValue(json, "provider", event.provider)
            putValue(json, "xifa", event.xifa)
            json.put("timestamp_ms", event.timestampMs)
            // The envelope always wraps a batch of exactly one event, for example {"app_id": ...,
            // "events": [{...}]}.
            val envelope = JSONObject().apply {
                put("app_id", appId)
                put("events", JSONArray().apply { put(json) })
            }
            envelope.toString().toRequestBody(JSON_MEDIA_TYPE)
        }.getOrElse { error ->
            Log.w(TAG, "Failed to serialize antifraud event ${event.type}", error)
            null
        }
    }

    private fun buildEventProperties(event: OfferwallEvent): JSONObject {
        val properties = JSONObject()
        // Data entries are copied first, so when data already holds provider, xifa or
        // lifecycle_id, those values win over the event's own fields.
        event.data.forEach { (key, value) ->
            putValue(properties, key, value)
        }
        if (!properties.has("provider")) {
            properties.put("provider", event.provider)
        }
        if (event.xifa != null && !properties.has("xifa")) {
            properties.put("xifa", event.xifa)
        }
        if (event.lifecycleId != null && !properties.has("lifecycle_id")) {
            properties.put("lifecycle_id", event.lifecycleId)
        }
        return properties
    }

    /**
     * Null becomes JSONObject.NULL, so the key is still sent as an explicit null. Double and Float
     * are matched before the generic Number branch because org.json rejects non-finite numbers:
     * NaN or infinity is sent as null, while 1.5 passes through unchanged. Maps and collections
     * are converted to nested JSON, and any other object falls back to its toString text.
     */
    private fun putValue(json: JSONObject, key: String, value: Any?) {
        when (value) {
            null -> json.put(key, JSONObject.NULL)
            is JSONObject -> json.put(key, value)
            is JSONArray -> json.put(key, value)
            is Map<*, *> -> json.put(key, JSONObject(value))
            is Iterable<*> -> json.put(key, JSONArray(value.toList()))
            is Array<*> -> json.put(key, JSONArray(value))
            is Double -> json.put(key, value.takeIf { it.isFinite() } ?: JSONObject.NULL)
            is Float -> json.put(key, value.takeIf { it.isFinite() } ?: JSONObject.NULL)
            is String, is Number, is Boolean -> json.put(key, value)
            else -> json.put(key, value.toString())
        }
    }

    private companion object {
        private const val TAG = "OfferwallEventPush"
        private const val CONTENT_TYPE = "application/json"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
