/*
 * Sends each offerwall event as one JSON POST to a configured endpoint, with an API-key header.
 * push asks buildRequestBody for the body. buildRequestBody maps the event's fields to a flat
 * payload and nests event.data under event_properties through buildEventProperties. putValue
 * converts each value into a form JSONObject accepts. The call blocks until it completes, and both
 * a serialization failure and a non-success HTTP status reach the caller as exceptions.
 */
package com.example.offerwallsdk.internal

import android.util.Log
import com.example.offerwallsdk.OfferwallEvent
import com.example.offerwallsdk.OfferwallEventPusher
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class SupabaseEventPusher(
    private val scope: CoroutineScope,
    private val endpoint: String,
    private val apiKey: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
) : OfferwallEventPusher {

    /**
     * execute() blocks the calling thread until a response arrives or the default client's
     * 10-second call timeout elapses, so Android requires this to run off the main thread.
     */
    override fun push(event: OfferwallEvent) {
        // buildRequestBody has already logged the cause; error() turns its null into an
        // IllegalStateException thrown to the caller.
        val json = buildRequestBody(event)
            ?: error("Failed to serialize event ${event.type}")

        Log.d(TAG, "Sending event ${event.type} to Supabase")

        val request = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", apiKey)
            .addHeader("Content-Type", CONTENT_TYPE)
            .post(json)
            .build()

        // use closes the response even when the failure branch throws. The body is read into a
        // string once, because it is needed by both the error message and the success log.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful) {
                // For a 401 with body "denied", the message ends "401 Unauthorized - denied"; with
                // a null body the suffix is left off.
                val message = "Failed to push event ${event.type}: ${response.code} ${response.message}${body?.let { " - $it" } ?: ""}"
                Log.w(TAG, message)
                throw IOException(message)
            }
            Log.d(TAG, "Event ${event.type} stored (${response.code})${body?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}")
        }
    }

    /**
     * runCatching turns any exception raised while building the payload into a logged warning and
     * a null, so push has a single failure path to handle.
     */
    private fun buildRequestBody(event: OfferwallEvent): RequestBody? {
        return runCatching {
            val payload = JSONObject()
            payload.put("event_name", event.type)
            // A user_id in event.data is used only if it is a String; any other value there falls
            // back to xifa.
            putValue(payload, "user_id", (event.data["user_id"] as? String) ?: event.xifa)
            putValue(payload, "app_id", event.appId)
            payload.put("platform", event.platform)
            putValue(payload, "lifecycle_id", event.lifecycleId ?: event.data["lifecycle_id"])
            putValue(payload, "event_properties", buildEventProperties(event))
            putValue(payload, "country", event.country)
            putValue(payload, "app_version", event.appVersion)
            putValue(payload, "sdk_version", event.sdkVersion)
            payload.put("device_model", event.deviceModel)
            payload.put("os_version", event.osVersion)
            putValue(payload, "session_id", event.data["session_id"])
            putValue(payload, "provider", event.provider)
            putValue(payload, "xifa", event.xifa)
            payload.put("timestamp_ms", event.timestampMs)
            payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        }.getOrElse {
            Log.w(TAG, "Failed to serialize event ${event.type}", it)
            null
        }
    }

    /**
     * Every data entry is copied first, so a provider, xifa or lifecycle_id key in data wins over
     * the event's own field. For example, data {provider: "a"} with event.provider "b" keeps "a".
     */
    private fun buildEventProperties(event: OfferwallEvent): JSONObject {
        val properties = JSONObject()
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
     * A null becomes JSONObject.NULL, so the key is still written. Maps and collections are
     * wrapped with the org.json constructors, and any unrecognised type is stored as its
     * toString().
     */
    private fun putValue(target: JSONObject, key: String, value: Any?) {
        when (value) {
            null -> target.put(key, JSONObject.NULL)
            is JSONObject -> target.put(key, value)
            is JSONArray -> target.put(key, value)
            is Map<*, *> -> target.put(key, JSONObject(value))
            is Iterable<*> -> target.put(key, JSONArray(value.toList()))
            is Array<*> -> target.put(key, JSONArray(value))
            // JSON cannot hold NaN or infinity, so such values become null
            is Double -> target.put(key, value.takeUnless { it.isNaN() || it.isInfinite() } ?: JSONObject.NULL)
            is Float -> target.put(key, value.takeUnless { it.isNaN() || it.isInfinite() } ?: JSONObject.NULL)
            is Boolean, is Number, is String -> target.put(key, value)
            else -> target.put(key, value.toString())
        }
    }

    /**
     * CONTENT_TYPE is sent as an explicit header, while JSON_MEDIA_TYPE, which also names the
     * charset, is attached to the body.
     */
    private companion object {
        private const val TAG = "OfferwallEventPush"
        private const val CONTENT_TYPE = "application/json"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
