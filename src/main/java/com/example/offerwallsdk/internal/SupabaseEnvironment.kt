package com.example.offerwallsdk.internal

/**
 * Distinguishes between the live and test Supabase environments that share the same function layout.
 */
enum class SupabaseEnvironment(val baseUrl: String) {
    /**
     * Base URLs carry no trailing slash, since each endpoint appends "/name".
     */
    LIVE("https://live-project.supabase.example/functions/v1"),
    TEST("https://test-project.supabase.example/functions/v1")
}
