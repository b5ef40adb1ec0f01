/*
 * Adapts an offerwall SDK, reached only through reflection, to the OfferwallProviderImpl contract.
 * initialize checks the NorroVia config block, stores the config and listener, calls the SDK's
 * static Init and then pushes user attributes; initializeAsync runs that on the main thread and
 * turns its callbacks into a Boolean, with a timeout. show builds a fresh controller and sets
 * isShowing, and onResume treats a return while showing as a close. On every resume a
 * dynamic-proxy callback asks the SDK for rewards and forwards them to the stored listener on the
 * main looper.
 */
package com.example.offerwall.adapter.norrovia

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.offerwall.adapter.api.NorroViaBlock
import com.example.offerwall.adapter.api.OfferwallProviderImpl
import com.example.offerwall.adapter.api.ProviderConfig
import com.example.offerwall.adapter.api.ProviderListener

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * NorroVia offerwall provider implementation.
 *
 * Uses reflection to communicate with the NorroVia SDK.
 * This provider supports synchronous initialization.
 */
class NorroViaProvider : OfferwallProviderImpl {
    
    companion object {
        /**
         * Fifteen seconds; it bounds only initializeAsync, not the synchronous initialize.
         */
        private const val INIT_TIMEOUT_MS = 15000L
    }

    private val TAG = "NorroViaProvider"
    
    /**
     * In the shown code, ERROR is set only by initialize's catch blocks, and INITIALIZING is never
     * assigned.
     */
    private enum class State {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        ERROR
    }
    
    private var state = State.NOT_INITIALIZED
    /**
     * Once stored, this is never cleared, so it survives a later ERROR state or a later call that
     * fails validation.
     */
    private var norroViaConfig: NorroViaBlock? = null
    private var currentConfig: ProviderConfig? = null
    /**
     * Receives show, close and reward events. After initializeAsync this is the forwarding
     * wrapper, not the caller's listener.
     */
    private var currentListener: ProviderListener? = null
    /**
     * Set by a successful show and cleared by close or onResume.
     */
    private var isShowing = false
    
    override val supportsOfflineMode: Boolean = false
    
    /**
     * Initialize the provider synchronously.
     * Uses reflection to call MCOfferwallSDK.Init(context, apiKey).
     */
    override fun initialize(
        context: Context,
        config: ProviderConfig,
        listener: ProviderListener
    ) {
        Log.d(TAG, "Initializing NorroVia provider (sync)")
        
        // Checks run in order: missing block, blank apiKey, then blank adUnitId. Each failure
        // reports through the listener and returns before any field is written, so an earlier
        // successful setup stays in place.
        val mcConfig = config.norroVia
        if (mcConfig == null) {
            Log.e(TAG, "NorroVia config block missing")
            listener.onInitializationFailed("NorroVia configuration not found")
            return
        }
        
        if (mcConfig.apiKey.isBlank()) {
            Log.e(TAG, "NorroVia api_key is required but missing")
            listener.onInitializationFailed("NorroVia api_key is required")
            return
        }
        
        if (mcConfig.adUnitId.isBlank()) {
            Log.e(TAG, "NorroVia ad_unit_id is required but missing")
            listener.onInitializationFailed("NorroVia ad_unit_id is required")
            return
        }
        
        // State becomes INITIALIZED before the SDK is touched, so isInitialized is already true
        // during the reflective calls. If they throw, state drops to ERROR, but the config and
        // listener stay stored.
        norroViaConfig = mcConfig
        currentConfig = config
        currentListener = listener
        state = State.INITIALIZED
        
        try {
            // Use reflection to call MCOfferwallSDK.Init(context, apiKey)
            val controllerClass = Class.forName("io.norrovia.offerwall.MCOfferwallSDK")
            // getMethod finds only a public Init(Context, String). invoke with a null receiver
            // treats it as a static method, and the application context is passed rather than the
            // caller's context.
            val initMethod = controllerClass.getMethod(
                "Init",
                Context::class.java,
                String::class.java
            )
            initMethod.invoke(null, context.applicationContext, mcConfig.apiKey)
            
            // Apply user attributes after initialization
            applyUserAttributes(controllerClass, config, mcConfig)
            
            // Only the first eight characters of the api key reach the log.
            Log.i(TAG, "NorroVia SDK initialized successfully (apiKey=${mcConfig.apiKey.take(8)}..., adUnitId=${mcConfig.adUnitId})")
            listener.onInitialized()
            
        } catch (e: ClassNotFoundException) {
            state = State.ERROR
            Log.e(TAG, "NorroVia SDK not found. Add 'io.norrovia:offerwall' to your dependencies.", e)
            listener.onInitializationFailed("NorroVia SDK not found: ${e.message}")
        } catch (e: Exception) {
            state = State.ERROR
            Log.e(TAG, "NorroVia initialization failed", e)
            listener.onInitializationFailed("NorroVia init error: ${e.message}")
        }
    }
    
    /**
     * Initialize the provider asynchronously using coroutines.
     */
    override suspend fun initializeAsync(
        context: Context,
        config: ProviderConfig,
        listener: ProviderListener
    ): Boolean = withContext(Dispatchers.Main) {
        Log.d(TAG, "Initializing NorroVia provider (async)")
        // If the block has not finished in 15000 ms, the result is null. The caller's listener
        // then gets a timeout failure and the function returns false.
        withTimeoutOrNull(INIT_TIMEOUT_MS) {
            // initialize is synchronous, so the wrapper's init callback normally resumes the
            // continuation before initialize returns. Only the two init callbacks resume it; every
            // other event is just forwarded.
            suspendCancellableCoroutine { continuation ->
                initialize(context, config, object : ProviderListener {
                    override fun onInitialized() {
                        listener.onInitialized()
                        // Resuming with true makes initializeAsync return true once the timeout
                        // block yields a non-null value.
                        continuation.resume(true)
                    }

                    override fun onInitializationFailed(reason: String) {
                        listener.onInitializationFailed(reason)
                        continuation.resume(false)
                    }

                    override fun onShow() {
                        listener.onShow()
                    }

                    override fun onShowFailed(reason: String) {
                        listener.onShowFailed(reason)
                    }

                    override fun onClose() {
                        listener.onClose()
                    }

                    override fun onAvailabilityChanged(available: Boolean) {
                        listener.onAvailabilityChanged(available)
                    }

                    override fun onRewarded(provider: String, currencyName: String, amount: Int) {
                        listener.onRewarded(provider, currencyName, amount)
                    }
                })
            }
        } ?: run {
            Log.e(TAG, "NorroVia initialization timed out after ${INIT_TIMEOUT_MS}ms")
            listener.onInitializationFailed("Initialization timed out")
            false
        }
    }
    
    /**
     * Show the NorroVia offerwall UI.
     * Uses reflection to create MCOfferwallController and call Show(adUnitId).
     */
    override fun show(activity: Activity) {
        // The config is copied to a local so the null check smart-casts for the rest of the
        // method.
        val config = norroViaConfig
        // Both conditions are needed: after an init exception the config is still stored but the
        // state is ERROR, so show fails here.
        if (config == null || state != State.INITIALIZED) {
            Log.e(TAG, "Cannot show: provider not initialized")
            currentListener?.onShowFailed("Provider not initialized")
            return
        }
        
        try {
            // Use reflection to call MCOfferwallController.Show(adUnitId)
            val offerwallControllerClass = Class.forName("io.norrovia.offerwall.controller.MCOfferwallController")
            // Each show builds a new controller from the activity, used as its Context; nothing
            // keeps it after the method returns.
            val constructor = offerwallControllerClass.getConstructor(Context::class.java)
            val controller = constructor.newInstance(activity)
            
            // Look up Show(adUnitId)
            val showMethod = offerwallControllerClass.getMethod("Show", String::class.java)
            
            // Set title if provided
            if (!config.title.isNullOrBlank()) {
                // SetTitle is optional. Any lookup or invoke failure is only logged, and the show
                // continues without a title.
                try {
                    val setTitleMethod = offerwallControllerClass.getMethod("SetTitle", String::class.java)
                    setTitleMethod.invoke(controller, config.title)
                } catch (e: Exception) {
                    Log.w(TAG, "SetTitle method not available: ${e.message}")
                }
            }
            
            // Show runs after the optional SetTitle call.
            showMethod.invoke(controller, config.adUnitId)
            
            // The flag and onShow are reached only if Show returned without throwing; any
            // exception skips them and reports onShowFailed instead.
            isShowing = true
            currentListener?.onShow()
            
            Log.i(TAG, "NorroVia offerwall shown (adUnitId=${config.adUnitId})")
            
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "MCOfferwallController not found. Add 'io.norrovia:offerwall' to your dependencies.", e)
            currentListener?.onShowFailed("NorroVia SDK not found: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show NorroVia offerwall", e)
            currentListener?.onShowFailed("Failed to show offerwall: ${e.message}")
        }
    }
    
    /**
     * Close the offerwall UI.
     * Uses onResume lifecycle callback to detect when user returns from offerwall.
     */
    override fun close() {
        // This only clears the flag: no SDK call and no onClose. A later onResume then will not
        // report a close.
        isShowing = false
    }
    
    /**
     * Called when activity is paused.
     * NorroVia doesn't require special handling here.
     */
    override fun onPause(activity: Activity) {
    }
    
    /**
     * Called when activity is resumed.
     * Returning to the activity while showing means the offerwall was closed.
     */
    override fun onResume(activity: Activity) {
        // Returning while the offerwall was showing means it has been closed
        if (isShowing) {
            // The flag is cleared before onClose, so a second resume without a new show does not
            // report the close again.
            isShowing = false
            currentListener?.onClose()
        }
        
        // Call MCOfferwallSDK.CheckReward on resume to detect an actual reward
        checkRewardOnResume(activity)
    }
    
    /**
     * Check if provider is initialized.
     */
    override fun isInitialized(): Boolean {
        // True from just before the SDK Init call; a failed init moves the state to ERROR.
        return state == State.INITIALIZED
    }
    
    /**
     * Check if offerwall is currently showing.
     */
    override fun isShowing(): Boolean {
        return isShowing
    }
    
    /**
     * Check if there are available offers.
     */
    override fun hasAvailableContent(): Boolean {
        // This mirrors the initialization state; no offer count is queried from the SDK.
        return state == State.INITIALIZED
    }
    
    /**
     * Get provider name for logging.
     */
    override fun getProviderName(): String {
        return "NorroVia"
    }
    
    /**
     * Apply user attributes to NorroVia SDK after initialization.
     * Uses reflection to call various setter methods.
     */
    private fun applyUserAttributes(
        sdkClass: Class<*>,
        config: ProviderConfig,
        mcConfig: NorroViaBlock
    ) {
        // Set user ID
        val userId = config.publisherUserId?.takeIf { it.isNotBlank() } 
            ?: config.xifa
        // The user ID is the publisherUserId if it is non-blank, otherwise xifa; a publisherUserId
        // of "  " falls back to xifa. SetUserId is invoked whatever the result, and failures are
        // only logged.
        try {
            val setUserIdMethod = sdkClass.getMethod("SetUserId", String::class.java)
            setUserIdMethod.invoke(null, userId)
        } catch (e: Exception) {
            Log.w(TAG, "SetUserId failed: ${e.message}")
        }
        
        // Set advertising ID
        val advertId = config.advertisingId?.takeIf { it.isNotBlank() }
        // The advertising ID is sent only when it is non-blank.
        if (advertId != null) {
            try {
                val setAdvertIdMethod = sdkClass.getMethod("SetAdvertisingId", String::class.java)
                setAdvertIdMethod.invoke(null, advertId)
            } catch (e: Exception) {
                Log.w(TAG, "SetAdvertisingId failed: ${e.message}")
            }
        }
        
        // Set affiliate sub-IDs if provided in config
        val subIds = listOf(
            mcConfig.affSub1?.takeIf { it.isNotBlank() },
            mcConfig.affSub2?.takeIf { it.isNotBlank() },
            mcConfig.affSub3?.takeIf { it.isNotBlank() },
            mcConfig.affSub4?.takeIf { it.isNotBlank() },
            mcConfig.affSub5?.takeIf { it.isNotBlank() }
        )
        
        // Set affSub1
        subIds[0]?.let { subId ->
            try {
                // Index 0 through 4 of subIds maps to setAffSub1 through setAffSub5, with
                // lowercase names. Null or blank values are skipped, and each setter has its own
                // try, so one failure does not stop the rest.
                val setAffSub1Method = sdkClass.getMethod("setAffSub1", String::class.java)
                setAffSub1Method.invoke(null, subId)
            } catch (e: Exception) {
                Log.w(TAG, "setAffSub1 failed: ${e.message}")
            }
        }
        
        // Set affSub2
        subIds[1]?.let { subId ->
            try {
                val setAffSub2Method = sdkClass.getMethod("setAffSub2", String::class.java)
                setAffSub2Method.invoke(null, subId)
            } catch (e: Exception) {
                Log.w(TAG, "setAffSub2 failed: ${e.message}")
            }
        }
        
        // Set affSub3
        subIds[2]?.let { subId ->
            try {
                val setAffSub3Method = sdkClass.getMethod("setAffSub3", String::class.java)
                setAffSub3Method.invoke(null, subId)
            } catch (e: Exception) {
                Log.w(TAG, "setAffSub3 failed: ${e.message}")
            }
        }
        
        // Set affSub4
        subIds[3]?.let { subId ->
            try {
                val setAffSub4Method = sdkClass.getMethod("setAffSub4", String::class.java)
                setAffSub4Method.invoke(null, subId)
            } catch (e: Exception) {
                Log.w(TAG, "setAffSub4 failed: ${e.message}")
            }
        }
        
        // Set affSub5
        subIds[4]?.let { subId ->
            try {
                val setAffSub5Method = sdkClass.getMethod("setAffSub5", String::class.java)
                setAffSub5Method.invoke(null, subId)
            } catch (e: Exception) {
                Log.w(TAG, "setAffSub5 failed: ${e.message}")
            }
        }
    }

    /**
     * Reward check on resume.
     * Calls MCOfferwallSDK.CheckReward(adUnitId, callback).
     */
    private fun checkRewardOnResume(activity: Activity) {
        // This runs on every resume, not just after show. It also runs in the ERROR state, because
        // norroViaConfig is kept. It returns silently only if no valid config was ever stored.
        val config = norroViaConfig ?: return
        
        try {
            // The SDK class and callback interface are looked up again on every resume. A missing
            // class falls through to the catch below.
            val sdkClass = Class.forName("io.norrovia.offerwall.MCOfferwallSDK")
            
            // Create a simple callback implementation
            val rewardCallbackClass = Class.forName("io.norrovia.offerwall.domain.RewardCallback")
            // A runtime proxy implements the SDK's RewardCallback interface. Every method call is
            // routed to this handler by name.
            val callback = Proxy.newProxyInstance(
                rewardCallbackClass.classLoader,
                arrayOf(rewardCallbackClass),
                InvocationHandler { _, method, args ->
                    when (method.name) {
                        "OnRewardReceived", "onRewardReceived" -> {
                            // The reward amount comes from GetRewardInVirtualCurrency on the first
                            // argument. A missing method, an exception, or a non-Int result yields
                            // 0; for example, a boxed Long fails the as? Int cast and gives 0.
                            val response = args?.get(0)
                            val amount = try {
                                val getAmountMethod = response?.javaClass?.getMethod("GetRewardInVirtualCurrency")
                                getAmountMethod?.invoke(response) as? Int ?: 0
                            } catch (e: Exception) {
                                0
                            }
                            // Every reward is reported under this fixed currency name.
                            val rewardName = "Chips"

                            // Posting to the main looper makes the listener run on the main
                            // thread, whatever thread the SDK calls back on.
                            Handler(Looper.getMainLooper()).post {
                                // The reward source here is the lowercase "norrovia", unlike the
                                // "NorroVia" returned by getProviderName.
                                currentListener?.onRewarded("norrovia", rewardName, amount)
                            }
                            Log.i(TAG, "NorroVia reward received: $amount chips")
                        }
                        "onError", "onRewardError" -> {
                            // Error callbacks are only logged; the listener is not told.
                            Log.w(TAG, "NorroVia reward check error: ${args?.get(0)}")
                        }
                    }
                    // The handler returns null for every method name, matched or not.
                    null
                }
            )
            
            // Call MCOfferwallSDK.CheckReward(adUnitId, callback)
            val checkRewardMethod = sdkClass.getMethod(
                "CheckReward",
                String::class.java,
                rewardCallbackClass
            )
            // A null receiver makes this a static call, keyed by the configured adUnitId.
            checkRewardMethod.invoke(null, config.adUnitId, callback)
            
        } catch (e: Exception) {
            // Any failure, including a missing class or method, is logged at debug level only, and
            // no listener method is called.
            Log.d(TAG, "CheckReward not available or failed (may be S2S mode): ${e.message}")
        }
    }
}
