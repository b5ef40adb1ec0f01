/*
 * Builds and fronts the anti-fraud sending pipeline. initialize puts a Supabase pusher behind a
 * resilient pusher backed by a SQLite queue, and all of them share one IO scope. enqueue launches
 * each push in that scope so callers never wait. shutdown stops the resilient pusher before
 * cancelling the scope.
 */
package com.ellavex.antifraud.tracking

import android.content.Context
import android.util.Log
import com.ellavex.antifraud.model.TrackAntifraudRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Facade simple para el envío de peticiones anti-fraud.
 * Implementa resiliencia con reintentos, persistencia SQLite y batching.
 */
class AntifraudTracking private constructor(
    private val scope: CoroutineScope,
    private val pusher: TrackAntifraudRequestPusher
) {
    /**
     * Encola un [TrackAntifraudRequest] para envío asíncrono resiliente.
     */
    fun enqueue(request: TrackAntifraudRequest) {
        // The call returns at once and failures are only logged. The SupervisorJob keeps one
        // failed push from cancelling the others.
        scope.launch {
            try {
                pusher.push(request)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to enqueue antifraud request: ${e.message}")
            }
        }
    }

    fun shutdown() {
        (pusher as? ResilientAntifraudRequestPusher)?.stop()
        // Once the scope is cancelled, later enqueue calls launch nothing that runs.
        scope.cancel()
    }

    companion object {
        private const val TAG = "AntifraudTracking"

        fun initialize(context: Context, apiKey: String): AntifraudTracking {
            // Keeps only the application context, so the long-lived queue and pusher never hold an
            // Activity.
            val appContext = context.applicationContext
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

            val basePusher = SupabaseAntifraudRequestPusher(apiKey)
            val queue = SQLiteAntifraudQueue(appContext)
            val resilientPusher = ResilientAntifraudRequestPusher(
                context = appContext,
                scope = scope,
                delegate = basePusher,
                queue = queue
            )

            return AntifraudTracking(scope, resilientPusher)
        }
    }
}
