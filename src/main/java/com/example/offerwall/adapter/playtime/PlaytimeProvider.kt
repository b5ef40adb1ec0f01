/*
 * Adapts the Playtime SDK to the OfferwallProviderImpl contract: it checks the config, builds
 * user-acquisition params and options, initialises the SDK and opens the SDK's catalogue activity.
 * There are two initialisation paths. initialize only starts the SDK and waits for callbacks,
 * while initializeAsync suspends on the main dispatcher until an SDK callback resumes it or 30
 * seconds pass. Both cache the built params in lastParams, which show needs later, and both drive
 * contentAvailable through updateAvailability, which tells the listener only about real changes.
 * The expected order is an initialise call, then show, then close or onPause.
 */
package com.example.offerwall.adapter.playtime

import android.app.Activity
import android.content.Context

import com.example.offerwall.adapter.api.OfferwallProviderImpl
import com.example.offerwall.adapter.api.ProviderConfig
import com.example.offerwall.adapter.api.ProviderListener

import io.adjoe.sdk.Playtime
import io.adjoe.sdk.PlaytimeInitialisationListener
import io.adjoe.sdk.PlaytimeOptions
import io.adjoe.sdk.PlaytimeParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.coroutines.resume

/**
 * Playtime provider (Adjoe) implementation with asynchronous credential validation.
 */
class PlaytimeProvider : OfferwallProviderImpl {
    /**
     * Set by a successful show and cleared by close or onPause; onPause uses it so that only the
     * first pause after a show reports onClose.
     */
    private var showing = false
    private var listener: ProviderListener? = null
    private var initialized = false
    private var playtimeInitialized = false
    /**
     * Only the success callback of initializeAsync sets this to true, so after the plain
     * initialize path alone checkContentAvailability keeps returning false.
     */
    private var credentialsValidated = false
    /**
     * Volatile so that a read on any thread, such as through hasAvailableContent, sees the latest
     * value written by the SDK callbacks, show or close.
     */
    @Volatile private var contentAvailable = false
    // Cache last-used parameters so we can send teaser events when showing.
    private var lastParams: PlaytimeParams? = null

    // True if provider supports offline mode (always false for Playtime)
    override val supportsOfflineMode = false

    /**
     * Listeners hear only transitions: true followed by true again gives a single
     * onAvailabilityChanged(true), and a first call with false gives none because the field starts
     * false.
     */
    private fun updateAvailability(available: Boolean) {
        if (contentAvailable == available) return
        contentAvailable = available
        listener?.onAvailabilityChanged(available)
    }
    
    /**
     * Initialize synchronously (legacy method).
     */
    override fun initialize(context: Context, config: ProviderConfig, listener: ProviderListener) {
        // The listener is stored before any check, so show, close and the SDK callbacks all report
        // to the listener of the most recent initialise call.
        this.listener = listener
        val pt = config.playtime
        val sdkHash = pt?.sdkHash
        // A missing playtime block and a blank hash both fail here, so buildParams below always
        // receives a non-null config.playtime.
        if (sdkHash.isNullOrBlank()) {
            listener.onInitializationFailed("Falta sdk_hash en configuración de Playtime/Adjoe")
            return
        }

        val params = buildParams(config)
        lastParams = params
        // The params go to the SDK before init; the same object is also embedded in the options
        // and reused later by show.
        Playtime.setUAParams(context, params)
        val options = buildOptions(config, params)

        // Availability is forced to false while init runs; since the field starts false, this only
        // notifies if an earlier init had made it true.
        updateAvailability(false)
        // Returns at once and reports the outcome only through the callbacks below; a failure
        // there does not reset playtimeInitialized, so an earlier success stays in effect.
        Playtime.init(context, sdkHash, options, object : PlaytimeInitialisationListener {
            override fun onInitialisationFinished() {
                initialized = true
                playtimeInitialized = true
                listener.onInitialized()
                updateAvailability(true)
            }
            override fun onInitialisationError(exception: Exception?) {
                listener.onInitializationFailed(exception?.message ?: "Playtime init error")
                updateAvailability(false)
            }
        })
    }
    
    /**
     * Initialize with credential validation; returns whether initialization succeeded.
     */
    override suspend fun initializeAsync(context: Context, config: ProviderConfig, listener: ProviderListener): Boolean = 
        withContext(Dispatchers.Main) {
        // The whole body, including every SDK call, runs on the main dispatcher.
        android.util.Log.d("PlaytimeProvider", "Starting async initialization with credential validation")
        android.util.Log.d("PlaytimeProvider", "Credentials received: ${config.credentials != null}")
        android.util.Log.d("PlaytimeProvider", "Playtime block: ${config.playtime}")
        
        // Wrap the async operation with a timeout so UI will not hang indefinitely
        // if the provider's initialization callback never fires. If the timeout
        // occurs, we return false to indicate initialization failed.
        val result = withTimeoutOrNull(CREDENTIAL_VALIDATION_TIMEOUT_MS) {
            // Suspends until one branch resumes with true or false; each resume is guarded by
            // isActive, so a callback arriving after the timeout has cancelled this coroutine is
            // skipped.
            suspendCancellableCoroutine<Boolean> { continuation ->
                this@PlaytimeProvider.listener = listener
                val pt = config.playtime
                val sdkHash = pt?.sdkHash
                android.util.Log.d("PlaytimeProvider", "Extracted sdkHash: ${!sdkHash.isNullOrBlank()}")
                
                // Reports failure to the listener and resolves to false without calling the SDK.
                if (sdkHash.isNullOrBlank()) {
                    listener.onInitializationFailed("Falta sdk_hash en configuración de Playtime/Adjoe")
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                    return@suspendCancellableCoroutine
                }

                // buildParams and buildOptions turn a class-loading error into
                // IllegalStateException, which this block does not catch, so it propagates out of
                // initializeAsync instead of producing false.
                val params = buildParams(config)
                lastParams = params
                try {
                    // A missing SDK at this point is handled like any other failure: the listener
                    // is told and the result is false.
                    Playtime.setUAParams(context, params)
                } catch (e: NoClassDefFoundError) {
                    android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK not found in classpath. Provider cannot be initialized.", e)
                    listener.onInitializationFailed("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.")
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                    return@suspendCancellableCoroutine
                } catch (e: ClassNotFoundException) {
                    android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK classes not found. Provider cannot be initialized.", e)
                    listener.onInitializationFailed("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.")
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                    return@suspendCancellableCoroutine
                }
                
                val options = buildOptions(config, params)
                updateAvailability(false)
                
                try {
                    Playtime.init(context, sdkHash, options, object : PlaytimeInitialisationListener {
                        override fun onInitialisationFinished() {
                            android.util.Log.d("PlaytimeProvider", "Playtime initialization and credential validation successful")
                            // All three flags are set before the listener is notified, so a
                            // listener that calls show from onInitialized already finds the
                            // provider ready with params cached.
                            initialized = true
                            playtimeInitialized = true
                            credentialsValidated = true
                            listener.onInitialized()
                            updateAvailability(true)
                            // After a timeout the continuation is inactive, so a late success
                            // still updates state and notifies the listener but cannot change the
                            // false already returned.
                            if (continuation.isActive) {
                                continuation.resume(true)
                            }
                        }
                        override fun onInitialisationError(exception: Exception?) {
                            val errorMsg = exception?.message ?: "Playtime init error"
                            android.util.Log.w("PlaytimeProvider", "Playtime initialization failed: $errorMsg")
                            // Clears only credentialsValidated; playtimeInitialized keeps any
                            // earlier true, so show stays usable after a failed re-init.
                            credentialsValidated = false
                            listener.onInitializationFailed(errorMsg)
                            updateAvailability(false)
                            if (continuation.isActive) {
                                continuation.resume(false)
                            }
                        }
                    })
                } catch (e: NoClassDefFoundError) {
                    android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK not found in classpath. Provider cannot be initialized.", e)
                    listener.onInitializationFailed("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.")
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                } catch (e: ClassNotFoundException) {
                    android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK classes not found. Provider cannot be initialized.", e)
                    listener.onInitializationFailed("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.")
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }
            }
        }

        // A null result means CREDENTIAL_VALIDATION_TIMEOUT_MS (30 s) passed before any resume;
        // unlike the other failure branches, the listener gets no onInitializationFailed here.
        if (result == null) {
            android.util.Log.w("PlaytimeProvider", "Playtime initialization timed out")
            return@withContext false
        }

        return@withContext result
    }

    /**
     * Returns true when the Playtime SDK is initialized and credentials validated.
     * Runs on the IO dispatcher; checks are wrapped in a try/catch to avoid crashing callers.
     */
    override suspend fun checkContentAvailability(): Boolean = withContext(Dispatchers.IO) {
        // If we know credentials were not validated it's safer to report false.
        if (!playtimeInitialized || !credentialsValidated) {
            // Covers both the never-initialised case and the plain initialize path, which leaves
            // credentialsValidated false.
            android.util.Log.w("PlaytimeProvider", "Cannot check content availability: Playtime not properly initialized")
            return@withContext false
        }

        // Reached only when both flags are true, so this evaluates to true; the SDK itself is
        // never asked about offers.
        return@withContext try {
            // Conservative: if the SDK is initialized and credentials validated,
            // the catalogue is assumed to exist.
            playtimeInitialized && credentialsValidated
        } catch (e: Exception) {
            android.util.Log.w("PlaytimeProvider", "Error checking Playtime content availability", e)
            false
        }
    }
    
    override fun show(activity: Activity) {
        android.util.Log.d("PlaytimeProvider", "show() called - initialized=$playtimeInitialized, showing=$showing, contentAvailable=$contentAvailable")
        
        // Init state is checked before the cached params, so each of the two failures reaches
        // onShowFailed with its own message.
        if (!playtimeInitialized) {
            android.util.Log.e("PlaytimeProvider", "Playtime not initialized")
            listener?.onShowFailed("Playtime not initialized")
            updateAvailability(false)
            return
        }

    // Validate cached params before using them; if they are missing,
    // abort and report failure.
    val params = lastParams
    if (params == null) {
        android.util.Log.w("PlaytimeProvider", "show() called without initialized PlaytimeParams; aborting show")
        listener?.onShowFailed("Playtime parameters not initialized")
        // playtimeInitialized is true at this point, so availability is restored to true instead
        // of being cleared.
        updateAvailability(playtimeInitialized)
        return
    }
        
        try {
            android.util.Log.d("PlaytimeProvider", "Sending teaser event...")
            // The event call has its own try, so its failure is only logged and the catalogue
            // still opens.
            try {
                // 14: teaser event type
                Playtime.sendUserEvent(activity.applicationContext, 14, null, params)
            } catch (e: Exception) {
                android.util.Log.w("PlaytimeProvider", "Failed to send Playtime teaser event: ${e.message}", e)
            }

            android.util.Log.d("PlaytimeProvider", "Getting catalog intent...")
            // Failures from getting the intent or starting the activity go to the outer catch,
            // where showing stays false and onShow is not called.
            val intent = Playtime.getCatalogIntent(activity, params)

            android.util.Log.d("PlaytimeProvider", "Starting catalog activity...")
            activity.startActivity(intent)

            // State changes only after startActivity returns; availability then stays false until
            // close or onPause restores it.
            showing = true
            listener?.onShow()
            updateAvailability(false) // Hemos mostrado la experiencia
            android.util.Log.d("PlaytimeProvider", "Catalog activity started successfully")
        } catch (e: Exception) {
            android.util.Log.e("PlaytimeProvider", "Error showing Playtime: ${e.message}", e)
            listener?.onShowFailed("Error showing Playtime: ${e.message}")
            updateAvailability(playtimeInitialized)
        }
    }
    /**
     * Unlike onPause, this reports onClose even when nothing is showing, and it re-enables
     * availability whenever init has succeeded.
     */
    override fun close() {
        showing = false
        listener?.onClose()
        updateAvailability(playtimeInitialized)
    }
    /**
     * Clearing showing before notifying means onClose fires at most once per show, however many
     * times the activity pauses.
     */
    override fun onPause(activity: Activity) {
        if (showing) {
            showing = false
            listener?.onClose()
            updateAvailability(playtimeInitialized)
        }
    }
    override fun onResume(activity: Activity) { /* no-op */ }
    /**
     * Reflects SDK init only; credential validation is tracked separately in credentialsValidated.
     */
    override fun isInitialized(): Boolean = playtimeInitialized
    override fun isShowing(): Boolean = showing
    /**
     * Returns the cached flag without suspending, whereas checkContentAvailability derives its
     * answer from the init flags.
     */
    override fun hasAvailableContent(): Boolean = contentAvailable
    override fun getProviderName(): String = "Playtime"

    /**
     * Defaults are uaNetwork "Organic" and uaChannel "in-app", and placement is set only when
     * present; for example, a config with just a placement yields Organic, in-app and that
     * placement.
     */
    private fun buildParams(config: ProviderConfig): PlaytimeParams {
        // Neither initialise path reaches this throw, because both return earlier when the
        // playtime block is null.
        val pt = config.playtime ?: throw IllegalStateException("Playtime config missing when building params")
        try {
            // A missing SDK shows up as a class-loading error at the builder; it is logged and
            // rethrown as IllegalStateException with the original error as its cause.
            return PlaytimeParams.Builder()
                .setUaNetwork(pt.uaNetwork ?: "Organic")
                .setUaChannel(pt.uaChannel ?: "in-app")
                .apply { pt.placement?.let { setPlacement(it) } }
                .build()
        } catch (e: NoClassDefFoundError) {
            android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK not found in classpath. Provider cannot be initialized.", e)
            throw IllegalStateException("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.", e)
        } catch (e: ClassNotFoundException) {
            android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK classes not found. Provider cannot be initialized.", e)
            throw IllegalStateException("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.", e)
        }
    }
    private fun buildOptions(config: ProviderConfig, params: PlaytimeParams): PlaytimeOptions {
        try {
            val opts = PlaytimeOptions().setParams(params)
            // A null userId does not stop initialisation: the options are used without a user id
            // and only a warning is logged.
            if (config.userId != null) opts.setUserId(config.userId!!) else android.util.Log.w("PlaytimeProvider", "No userId provided for Playtime; S2S payouts may not be attributable")
            return opts
        } catch (e: NoClassDefFoundError) {
            android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK not found in classpath. Provider cannot be initialized.", e)
            throw IllegalStateException("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.", e)
        } catch (e: ClassNotFoundException) {
            android.util.Log.e("PlaytimeProvider", "Adjoe/Playtime SDK classes not found. Provider cannot be initialized.", e)
            throw IllegalStateException("Adjoe/Playtime SDK dependencies are missing. Please include the SDK in your build configuration.", e)
        }
    }

    /**
     * The timeout constant bounds only initializeAsync; the plain initialize path waits on the SDK
     * callbacks with no limit.
     */
    companion object {
        private const val TAG = "PlaytimeProvider"
        // Timeout for credential validation so the UI doesn't hang indefinitely.
        private const val CREDENTIAL_VALIDATION_TIMEOUT_MS = 30_000L
    }
}
