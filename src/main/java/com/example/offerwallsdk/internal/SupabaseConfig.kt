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

internal val supabaseBaseUrl: String
    get() = currentEnvironment.baseUrl

internal val supabaseGetAppConfigEndpoint: String
    get() = "$supabaseBaseUrl/get-app-config"

internal val supabaseTrackEventEndpoint: String
    get() = "$supabaseBaseUrl/track-event"

internal val supabaseTrackAntifraudEventEndpoint: String
    get() = "$supabaseBaseUrl/track-antifraud-event"
