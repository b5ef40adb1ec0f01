package com.example.offerwallsdk.internal

// Currently selected Supabase environment; the endpoints below are derived from it.
private var currentEnvironment: SupabaseEnvironment = SupabaseEnvironment.LIVE

/**
 * Process-wide and unsynchronized. Endpoints are recomputed on each read, so a change affects
 * every later request.
 */
internal var supabaseEnvironment: SupabaseEnvironment
    get() = currentEnvironment
    set(environment) {
        currentEnvironment = environment
    }

/**
 * Alias of supabaseEnvironment. Both read and write the same value.
 */
internal var environment: SupabaseEnvironment
    get() = supabaseEnvironment
    set(environment) {
        supabaseEnvironment = environment
    }

/**
 * The system property "offerwall.backend.url", when set, points every endpoint at another backend
 * (such as the local replacement server); otherwise the selected environment's URL is used.
 */
internal val supabaseBaseUrl: String
    get() = System.getProperty("offerwall.backend.url")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: currentEnvironment.baseUrl

internal val supabaseGetAppConfigEndpoint: String
    get() = "$supabaseBaseUrl/get-app-config"

internal val supabaseTrackEventEndpoint: String
    get() = "$supabaseBaseUrl/track-event"

internal val supabaseTrackAntifraudEventEndpoint: String
    get() = "$supabaseBaseUrl/track-antifraud-event"
