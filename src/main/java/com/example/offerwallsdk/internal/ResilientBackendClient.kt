/*
 * Fetches an app configuration over HTTP with retries and falls back to locally kept copies when
 * the network path fails. fetchConfigResilient drives the flow: tryNetworkFetch runs
 * fetchWithProgressiveRetry inside the circuit breaker, and a network success is saved to the
 * cache. Otherwise tryCache and then tryEmergencySnapshot are tried in turn before a non-retryable
 * failure is returned. Each path that yields a config also hands its JSON to OfferwallSdk as the
 * last raw response, so that record matches whatever config was served. A top-level resolver
 * supplies the request key when the constructor's apiKey is blank.
 */
package com.example.offerwallsdk.internal

import android.content.Context
import android.util.Log
import com.example.offerwallsdk.OfferwallSdk
import com.example.offerwallsdk.resilience.CircuitBreaker
import com.example.offerwallsdk.resilience.CircuitBreakerConfig
import com.example.offerwallsdk.resilience.CircuitBreakerMetrics
import com.example.offerwallsdk.resilience.ConfigCache
import com.example.offerwallsdk.resilience.ConfigFetchPolicy
import com.example.offerwallsdk.resilience.ConfigSnapshot
import com.example.offerwallsdk.resilience.ConfigSource
import com.example.offerwallsdk.resilience.EmergencyConfigLoader
import com.example.offerwallsdk.resilience.SharedPreferencesConfigCache
import com.example.offerwallsdk.resilience.TimeoutConfig
import com.example.offerwallsdk.resilience.TimeoutProfile
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fault-tolerant client for retrieving configuration from Supabase Edge Function
 * with circuit breaker, enhanced retry strategy, multi-layer fallback, and graceful degradation.
 */
class ResilientBackendClient(
    private val context: Context,
    private val apiKey: String,
    private val policy: ConfigFetchPolicy = ConfigFetchPolicy(),
    private val circuitBreaker: CircuitBreaker = CircuitBreaker("backend", CircuitBreakerConfig())
) {
    
    /**
     * Holds the snapshots written by cacheConfig and read back by tryCache; this instance keeps
     * the same store across calls, so a later failed fetch can reuse an earlier success.
     */
    private val configCache: ConfigCache = SharedPreferencesConfigCache(context)
    /**
     * Source of the last-resort config, consulted only after both the network and the cache have
     * produced nothing.
     */
    private val emergencyLoader = EmergencyConfigLoader(context)
    /**
     * KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection; both adapters below
     * come from this single instance.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    /**
     * Serializes the request built by OfferwallSdk once per fetch, before any attempt runs.
     */
    private val requestAdapter = moshi.adapter(ConfigRequest::class.java)
    /**
     * Parses network bodies and also turns cached and emergency configs back into JSON so they can
     * be recorded as raw responses.
     */
    private val responseAdapter = moshi.adapter(ConfigResponse::class.java)

    /**
     * Media type of the POST body; the request also sets a Content-Type header explicitly.
     */
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Fetches configuration with full resilience:
     * 1. Circuit breaker protection
     * 2. Progressive timeout on retries
     * 3. Aggressive multi-layer fallback (Cache → Emergency → Error)
     */
    suspend fun fetchConfigResilient(
        clientId: String,
        appId: String? = null,
        packageName: String? = null,
        publisherUserId: String? = null,
        xifa: String?,
        tcfConsentString: String? = null,
        usPrivacyString: String? = null,
        subjectToGdpr: Boolean? = null,
        gdprConsent: Boolean? = null,
        ccpaOptOut: Boolean? = null,
        country: String? = null,
        platform: String? = null,
        sdkVersion: String? = null,
        appVersion: String? = null,
        hasAdvertisingId: Boolean = false,
        customProperties: Map<String, String> = emptyMap()
    ): ConfigFetchResult {
        
        // Layer 1: Try network with circuit breaker protection
        val networkResult = tryNetworkFetch(
            clientId, appId, packageName, publisherUserId, xifa, tcfConsentString, usPrivacyString,
            subjectToGdpr, gdprConsent, ccpaOptOut, country, platform, sdkVersion,
            appVersion, hasAdvertisingId, customProperties
        )
        
        // Only a network success is cached, so serving cache or emergency configs never overwrites
        // the stored snapshot or resets its timestamp.
        if (networkResult is ConfigFetchResult.Success) {
            // Cache successful result
            cacheConfig(networkResult.config, ConfigSource.NETWORK)
            return networkResult
        }
        
        // Layer 2: Try cache if network failed and cache is allowed
        if (policy.useCacheIfFailed) {
            // tryCache gives null when nothing is stored or the snapshot is too old for both fresh
            // and stale use, which lets control fall through to the emergency layer.
            val cachedResult = tryCache()
            if (cachedResult != null) {
                // The source value only feeds the log line; the result returned is the one
                // tryCache built.
                val source = when (cachedResult) {
                    is ConfigFetchResult.Success -> cachedResult.source
                    is ConfigFetchResult.Failure -> ConfigSource.NETWORK
                }
                Log.i(TAG, "Using cached config (source=$source)")
                return cachedResult
            }
        }
        
        // Layer 3: Use emergency snapshot config
        val emergencyResult = tryEmergencySnapshot()
        // The emergency layer runs whatever useCacheIfFailed says, so turning the cache off does
        // not turn this fallback off.
        if (emergencyResult != null) {
            Log.w(TAG, "Using emergency snapshot config")
            return emergencyResult
        }
        
        // All layers failed - return a non-retryable failure
        return ConfigFetchResult.Failure(
            (networkResult as? ConfigFetchResult.Failure)?.error
                ?: "All fetch attempts failed",
            false
        )
    }

    /**
     * Attempts to fetch config from network with circuit breaker protection.
     */
    private suspend fun tryNetworkFetch(
        clientId: String,
        appId: String?,
        packageName: String?,
        publisherUserId: String?,
        xifa: String?,
        tcfConsentString: String?,
        usPrivacyString: String?,
        subjectToGdpr: Boolean?,
        gdprConsent: Boolean?,
        ccpaOptOut: Boolean?,
        country: String?,
        platform: String?,
        sdkVersion: String?,
        appVersion: String?,
        hasAdvertisingId: Boolean,
        customProperties: Map<String, String>
    ): ConfigFetchResult = withContext(Dispatchers.IO) {
        
        // The whole retry loop runs inside one execute block, so every attempt and every backoff
        // delay happens within that single call.
        val circuitResult = circuitBreaker.execute {
            // runBlocking holds the Dispatchers.IO thread picked by withContext until
            // fetchWithProgressiveRetry returns a config or throws its last exception.
            runBlocking {
                fetchWithProgressiveRetry(
                    clientId, appId, packageName, publisherUserId, xifa, tcfConsentString, usPrivacyString,
                    subjectToGdpr, gdprConsent, ccpaOptOut, country, platform, sdkVersion,
                    appVersion, hasAdvertisingId, customProperties
                )
            }
        }
        
        when {
            // A success is always tagged NETWORK here; cache and emergency sources are assigned
            // only by the later layers.
            circuitResult.isSuccess -> {
                val config = circuitResult.getOrThrow()
                Log.i(TAG, "Config fetched from network successfully")
                ConfigFetchResult.Success(config, ConfigSource.NETWORK)
            }
            else -> {
                // This failure is marked retryable, but fetchConfigResilient keeps only its
                // message and builds its own final failure with false.
                val exception = circuitResult.exceptionOrNull()
                Log.w(TAG, "Network fetch failed: ${exception?.message}")
                ConfigFetchResult.Failure(
                    exception?.message ?: "Network fetch failed",
                    true
                )
            }
        }
    }

    /**
     * Fetches config with progressive timeout strategy.
     */
    private suspend fun fetchWithProgressiveRetry(
        clientId: String,
        appId: String?,
        packageName: String?,
        publisherUserId: String?,
        xifa: String?,
        tcfConsentString: String?,
        usPrivacyString: String?,
        subjectToGdpr: Boolean?,
        gdprConsent: Boolean?,
        ccpaOptOut: Boolean?,
        country: String?,
        platform: String?,
        sdkVersion: String?,
        appVersion: String?,
        hasAdvertisingId: Boolean,
        customProperties: Map<String, String>
    ): ConfigResponse {
        
        // attempt becomes 1-based on its first increment; if maxRetries is zero or negative the
        // loop never runs and the method throws the generic IOException at the end.
        var attempt = 0
        var lastException: Exception? = null
        var delayMs = policy.initialDelayMs
        // The request and its JSON are built once and reused by every attempt, so all retries send
        // the same body.
        val requestConfig = OfferwallSdk.buildConfigRequest(context, clientId, appId)
        val requestJson = requestAdapter.toJson(requestConfig)
        OfferwallSdk.recordDebugConfigRequest(requestJson)

        while (attempt < policy.maxRetries) {
            attempt++
            
            try {
                // Get progressive timeout for this attempt
                val timeoutProfile = TimeoutProfile.forAttempt(attempt)
                Log.d(TAG, "Config fetch attempt $attempt/${policy.maxRetries} (timeout=${timeoutProfile.name})")
                
                // Create client with progressive timeout
                val client = createClientWithTimeout(timeoutProfile.config)
                // A new request body is made each attempt from the same JSON string.
                val body = requestJson.toRequestBody(mediaType)
                
                val url = supabaseGetAppConfigEndpoint
                // A blank constructor key makes the resolver run again on every attempt, and it
                // may return null.
                val ellavexApiKey = apiKey.ifBlank { resolveEllavexApiKey() }
                
                // The missing-key error is thrown inside the try, so it is caught like a network
                // error; the loop still waits and retries up to maxRetries before giving up.
                if (ellavexApiKey.isNullOrBlank()) {
                    throw IOException("ELLAVEX_API_KEY not found in BuildConfig or gradle.properties. Please configure ellavexApiKey in gradle.properties")
                }
                val request = Request.Builder()
                    .url(url)
                    .addHeader("x-api-key", ellavexApiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build()
                
                // execute is a blocking OkHttp call; use closes the response on every exit,
                // including the return that leaves the whole method from inside the block.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // The raw body is stored and recorded before parsing, so the text is kept
                        // even when Moshi then fails to parse it.
                        val responseBody = response.body?.string()
                            ?: throw IOException("Response body is null")
                        OfferwallSdk.setLastRawConfigResponse(responseBody)
                        OfferwallSdk.recordDebugConfigResponse(responseBody)
                        
                        // A null parse result and a Moshi exception both end this attempt as a
                        // failure and lead to a retry.
                        val configResponse = responseAdapter.fromJson(responseBody)
                            ?: throw IOException("Failed to parse response")
                        
                        Log.i(TAG, "Config fetched successfully on attempt $attempt")
                        return configResponse
                    } else {
                        val errorBody = response.body?.string() ?: ""
                        // Any non-2xx status becomes an exception whose message joins the code and
                        // body, for example "HTTP 503: " when the body is empty.
                        throw IOException("HTTP ${response.code}: $errorBody")
                    }
                }
                
            } catch (e: Exception) {
                // Only the newest exception is kept for the final throw; errors from earlier
                // attempts appear only in the log.
                lastException = e
                Log.w(TAG, "Attempt $attempt failed: ${e.message}")
            }
            
            // Calculate delay before next attempt (except on last attempt)
            if (attempt < policy.maxRetries) {
                // Worked example with initialDelayMs 500, backoffMultiplier 2.0, maxDelayMs 1500
                // and maxRetries 5: the waits are 500, 1000, 1500 and 1500, four waits for five
                // attempts.
                val cappedDelay = minOf(delayMs, policy.maxDelayMs)
                Log.d(TAG, "Retrying in ${cappedDelay}ms...")
                delay(cappedDelay)
                // The multiplier grows the uncapped value, and the cap is applied only when the
                // wait is taken, so delayMs itself can exceed maxDelayMs.
                delayMs = (delayMs * policy.backoffMultiplier).toLong()
            }
        }
        
        // Reached only after the final attempt has failed, or when the loop never ran.
        throw lastException ?: IOException("All fetch attempts failed")
    }

    /**
     * Creates OkHttp client with specified timeout configuration.
     */
    private fun createClientWithTimeout(timeout: TimeoutConfig): OkHttpClient {
        // A fresh client per attempt lets each attempt use its own timeouts;
        // retryOnConnectionFailure lets OkHttp retry some connection failures within one attempt,
        // on top of this class's loop.
        return OkHttpClient.Builder()
            .connectTimeout(timeout.connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeout.readTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout.writeTimeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Attempts to load from cache (Layer 2).
     */
    private fun tryCache(): ConfigFetchResult? {
        // Null here means nothing is stored, which fetchConfigResilient treats the same as an
        // unusable snapshot.
        val snapshot = configCache.load() ?: return null
        
        return when {
            // The fresh check comes first, so a snapshot that passes both checks is reported as
            // CACHE_FRESH.
            snapshot.isFresh(policy.cacheMaxAgeMs) -> {
                Log.i(TAG, "Using fresh cache (age=${snapshot.ageMs}ms)")
                // The cached config is turned back into JSON so the last raw response reflects
                // what is actually served.
                val json = responseAdapter.toJson(snapshot.config)
                OfferwallSdk.setLastRawConfigResponse(json)
                OfferwallSdk.recordDebugConfigResponse(json)
                ConfigFetchResult.Success(snapshot.config, ConfigSource.CACHE_FRESH)
            }
            // Stale use needs both allowStaleCache and the staleMaxAgeMs check; failing either
            // falls to the else branch.
            policy.allowStaleCache && snapshot.isStale(policy.staleMaxAgeMs) -> {
                Log.w(TAG, "Using stale cache (age=${snapshot.ageMs}ms)")
                val json = responseAdapter.toJson(snapshot.config)
                OfferwallSdk.setLastRawConfigResponse(json)
                OfferwallSdk.recordDebugConfigResponse(json)
                ConfigFetchResult.Success(snapshot.config, ConfigSource.CACHE_STALE)
            }
            else -> {
                // Returning null sends fetchConfigResilient on to the emergency layer.
                Log.w(TAG, "Cache too old (age=${snapshot.ageMs}ms), ignoring")
                null
            }
        }
    }

    /**
     * Attempts to load emergency snapshot (Layer 3).
     */
    private fun tryEmergencySnapshot(): ConfigFetchResult? {
        // No age check is made here; any snapshot the loader returns is used as is.
        val snapshot = emergencyLoader.load() ?: return null
        val json = responseAdapter.toJson(snapshot.config)
        OfferwallSdk.setLastRawConfigResponse(json)
        OfferwallSdk.recordDebugConfigResponse(json)
        return ConfigFetchResult.Success(snapshot.config, ConfigSource.EMERGENCY_SNAPSHOT)
    }

    /**
     * Caches successful configuration for future fallback.
     */
    private fun cacheConfig(config: ConfigResponse, source: ConfigSource) {
        // The current time stamped here is the timestamp against which later freshness and
        // staleness checks are made.
        val snapshot = ConfigSnapshot(
            config,
            System.currentTimeMillis(),
            source,
            ""
        )
        configCache.save(snapshot)
    }

    /**
     * Gets circuit breaker metrics.
     */
    fun getCircuitBreakerMetrics(): CircuitBreakerMetrics = circuitBreaker.getMetrics()

    /**
     * Resets circuit breaker.
     */
    fun resetCircuitBreaker() {
        // The default breaker is created per client instance, so resetting it affects only this
        // client unless one was injected and shared.
        circuitBreaker.reset()
    }

    companion object {
        private const val TAG = "ResilientBackendClient"
    }
}

/**
 * Looks up the API key, first in the known BuildConfig classes and then in
 * gradle.properties files around the working directory. Returns null when none is found.
 */
internal fun resolveEllavexApiKey(): String? {
    // List order sets priority, and the first class with a non-blank key wins.
    val buildConfigClasses = listOf(
        "com.ellavex.sampleapp.BuildConfig",
        "com.example.offerwall.core.BuildConfig",
        "com.ellavex.offerwall.unitysample.BuildConfig",
        "com.unity3d.player.BuildConfig",
        "com.example.offerwallsdk.BuildConfig"
    ).distinct()
    for (className in buildConfigClasses) {
        try {
            // get(null) reads a static field; a missing class or field throws and is skipped, and
            // a non-String value becomes null through the safe cast.
            val key = Class.forName(className).getField("ELLAVEX_API_KEY").get(null) as? String
            if (!key.isNullOrBlank()) {
                Log.d("ResilientBackendClient", "Resolved Acme API key from $className")
                return key
            }
        } catch (e: Exception) {
            // Class or field not present; try the next candidate
        }
    }
    // The outer try guards both building the path list and the search loop.
    try {
        val properties = Properties()
        val candidatePaths = mutableListOf<String>()
        // user.dir may be null, in which case only the working-directory-relative and
        // root-anchored paths are tried.
        val userDir = System.getProperty("user.dir")
        if (userDir != null) {
            candidatePaths.addAll(
                listOf(
                    "$userDir/gradle.properties",
                    "$userDir/../gradle.properties",
                    "$userDir/../../gradle.properties",
                    "$userDir/../../../gradle.properties"
                )
            )
        }
        // These relative paths resolve against the process working directory, up to three levels
        // above it.
        candidatePaths.addAll(
            listOf(
                "./gradle.properties",
                "../gradle.properties",
                "../../gradle.properties",
                "../../../gradle.properties"
            )
        )
        // Root-anchored candidates are checked last.
        candidatePaths.addAll(
            listOf(
                "/gradle.properties",
                "/../gradle.properties",
                "/../../gradle.properties"
            )
        )
        Log.d("ResilientBackendClient", "Searching for gradle.properties in ${candidatePaths.size} paths...")
        // distinct keeps the first occurrence of each path string, so the user.dir candidates are
        // still tried first.
        for (path in candidatePaths.distinct()) {
            val file = File(path)
            Log.d(
                "ResilientBackendClient",
                "Checking path: $path (exists: ${file.exists()}, readable: ${file.canRead()})"
            )
            if (file.exists() && file.canRead()) {
                try {
                    // Each load adds entries to the shared Properties; because the loop returns at
                    // the first non-blank key, the key found always comes from the file just
                    // loaded.
                    FileInputStream(file).use { properties.load(it) }
                    val apiKey = properties.getProperty("ellavexApiKey")
                    Log.d(
                        "ResilientBackendClient",
                        "Found ellavexApiKey in $path: ${if (!apiKey.isNullOrBlank()) "present" else "null/blank"}"
                    )
                    if (!apiKey.isNullOrBlank()) {
                        Log.d("ResilientBackendClient", "Resolved Acme API key from gradle.properties: $path")
                        return apiKey
                    }
                } catch (e: Exception) {
                    // A read or parse failure skips only this file, and the search moves on to the
                    // next path.
                    Log.d("ResilientBackendClient", "Could not read gradle.properties at $path: ${e.message}")
                }
            }
        }
    } catch (e: Exception) {
        Log.d("ResilientBackendClient", "Error searching for gradle.properties: ${e.message}")
    }
    // A null result makes the fetch loop throw its missing-key IOException on each attempt.
    Log.w("ResilientBackendClient", "Acme API key not found in BuildConfig or gradle.properties")
    return null
}
