package com.ellavex.antifraud

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import com.ellavex.antifraud.detectors.BehaviorAnalyzer
import com.ellavex.antifraud.detectors.DeviceIntegrityChecker
import com.ellavex.antifraud.detectors.SensorAnalyzer
import com.ellavex.antifraud.detectors.TouchValidator
import com.ellavex.antifraud.model.ActionMode
import com.ellavex.antifraud.model.AntifraudEvent
import com.ellavex.antifraud.model.BehaviorAnalysisResult
import com.ellavex.antifraud.model.DeviceIntegrityResult
import com.ellavex.antifraud.model.ResolvedPolicy
import com.ellavex.antifraud.model.SafetyConfig
import com.ellavex.antifraud.model.SensorAnalysisResult
import com.ellavex.antifraud.model.TouchAnalysisResult
import com.ellavex.antifraud.model.TrackAntifraudRequest
import com.ellavex.antifraud.model.ValidationIssue
import com.ellavex.antifraud.model.ValidationResult
import com.ellavex.antifraud.tracking.AntifraudTracking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Anti-Fraud SDK - Main entry point.
 *
 * Protects monetization SDKs from fraud by validating
 * requests before they reach ad networks.
 *
 * Usage:
 * ```kotlin
 * // Initialize (typically in Application.onCreate)
 * val antifraud = EllavexAntifraud.initialize(context)
 *
 * // Apply the safety configuration
 * antifraud.configure(safetyConfig)
 *
 * // Optional: enable event tracking
 * antifraud.configureTracking(appId, apiKey)
 * antifraud.setUserId("user_123")
 *
 * // Validate before ad request
 * val result = antifraud.validateAdRequest(adSpace = "daily_offers")
 *
 * // Execute action based on result
 * antifraud.executeAction(result, adSpace = "daily_offers", onShowSpinner = {...})
 * ```
 *
 * The SDK follows a shift-left strategy:
 * - Validate device integrity
 * - Analyze touch patterns
 * - Check sensor consistency
 * - Detect behavioral anomalies
 * - Execute GHOST, BUFFER, or BLOCK actions
 */
class EllavexAntifraud private constructor(
    private val context: Context
) {
    companion object {
        private const val TAG = "EllavexAntifraud"
        const val VERSION = "0.1.0"
        private const val PLATFORM_ANDROID = "android"

        @Volatile
        private var instance: EllavexAntifraud? = null

        /**
         * Initialize the Anti-Fraud SDK.
         *
         * Should be called once in Application.onCreate().
         */
        @JvmStatic
        fun initialize(context: Context): EllavexAntifraud {
            // This is double-checked locking on the @Volatile instance. The application context is
            // stored so no Activity is retained. Once an instance exists, later calls ignore the
            // context passed in.
            return instance ?: synchronized(this) {
                instance ?: EllavexAntifraud(context.applicationContext).also {
                    instance = it
                    Log.i(TAG, "EllavexAntifraud v$VERSION initialized")
                }
            }
        }

        /**
         * Get the singleton instance.
         *
         * @throws IllegalStateException if not initialized.
         */
        @JvmStatic
        fun getInstance(): EllavexAntifraud {
            // Unlike initialize(), this never creates the instance.
            return instance
                ?: throw IllegalStateException("EllavexAntifraud not initialized. Call initialize(context) first.")
        }

        /**
         * Check if the SDK is initialized.
         */
        @JvmStatic
        fun isInitialized(): Boolean = instance != null
    }

    // Components
    private val deviceIntegrityChecker = DeviceIntegrityChecker(context)
    private val touchValidator = TouchValidator(context)
    private val sensorAnalyzer = SensorAnalyzer(context)
    private val behaviorAnalyzer = BehaviorAnalyzer(context)
    @Volatile
    private var tracking: AntifraudTracking? = null
    @Volatile
    private var userIdOverride: String? = null
    @Volatile
    private var appIdOverride: String? = null

    // State
    private var config: SafetyConfig = SafetyConfig.DISABLED
    /**
     * The enabled flag is atomic, but config itself is a plain field, so both are checked on the
     * validation path.
     */
    private val isEnabled = AtomicBoolean(false)
    private var cachedDeviceIntegrity: DeviceIntegrityResult? = null
    /**
     * This uses the monotonic clock, so wall-clock changes do not affect time-in-app. It is set
     * once per instance and reset() does not change it.
     */
    private val sessionStartElapsedMs: Long = SystemClock.elapsedRealtime()

    // Coroutine scope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Callbacks
    private var eventListener: AntifraudEventListener? = null

    /**
     * Set the event listener for validation callbacks.
     */
    fun setEventListener(listener: AntifraudEventListener?) {
        eventListener = listener
    }

    /**
     * Set expected signature for app tampering detection.
     */
    fun setExpectedSignature(signatureSha256: String) {
        deviceIntegrityChecker.setExpectedSignature(signatureSha256)
    }

    /**
     * Configure event tracking (optional).
     *
     * When not configured, validation still runs and GHOST/BUFFER/BLOCK is applied,
     * but no audit events are queued or sent.
     *
     * @param appId Application identifier for tracking events. If null, uses context.packageName.
     * @param apiKey API key for tracking requests.
     */
    fun configureTracking(appId: String?, apiKey: String?) {
        // Blank strings count as absent. A missing or blank API key sets tracking to null, so
        // executeAction enqueues nothing.
        val normalizedAppId = appId?.trim()?.takeIf { it.isNotBlank() }
        val normalizedApiKey = apiKey?.trim()?.takeIf { it.isNotBlank() }
        appIdOverride = normalizedAppId
        tracking = normalizedApiKey?.let {
            AntifraudTracking.initialize(
                context = context,
                apiKey = it
            )
        }
    }

    /**
     * Optional publisher user identifier.
     *
     * If not set, [resolveUserId] tries to read `getPublisherUserId()` via reflection and falls back to empty.
     */
    fun setUserId(userId: String?) {
        val normalized = userId?.trim()
        userIdOverride = normalized?.takeIf { it.isNotBlank() }
    }

    /**
     * Record that the user opened a publisher screen/activity.
     * This is used to emit screens_visited in public evaluation and tracking metadata.
     */
    fun recordScreenVisit(screenName: String? = null) {
        // Screen visits are dropped while disabled, unlike ad requests, which are always recorded.
        if (!isEnabled.get()) return
        behaviorAnalyzer.recordScreenVisit(screenName)
    }

    /**
     * Listener interface for validation events.
     */
    interface AntifraudEventListener {
        fun onValidationComplete(result: ValidationResult, adSpace: String)
        fun onActionExecuted(action: ActionMode, adSpace: String)
        /**
         * Default is a no-op, so listeners need only implement the two validation callbacks.
         */
        fun onEvent(event: AntifraudEvent) {}
    }

    /**
     * Configure the SDK with safety policies.
     *
     * @param safetyConfig The safety configuration.
     */
    fun configure(safetyConfig: SafetyConfig) {
        // Sub-configs that are null leave each analyzer's previous config in place. isEnabled
        // mirrors safetyConfig.enabled.
        this.config = safetyConfig
        this.isEnabled.set(safetyConfig.enabled)

        if (safetyConfig.enabled) {
            // Initialize components based on config
            safetyConfig.touchValidation?.let { touchValidator.updateConfig(it) }
            safetyConfig.sensorValidation?.let { sensorAnalyzer.updateConfig(it) }
            safetyConfig.behavioralAnalysis?.let { behaviorAnalyzer.updateConfig(it) }

            // Start sensor monitoring if enabled
            if (safetyConfig.sensorValidation?.enabled == true) {
                sensorAnalyzer.start()
            } else if (safetyConfig.sensorValidation?.enabled == false) {
                sensorAnalyzer.stop()
            }

            Log.i(TAG, "Anti-Fraud configured and enabled")
        } else {
            // Stop sensors if disabled
            sensorAnalyzer.stop()
            Log.i(TAG, "Anti-Fraud disabled by configuration")
        }
    }

    /**
     * Validate an ad request for a specific ad space.
     *
     * This is the main entry point - call this before triggering ad requests
     * in monetization SDKs.
     *
     * @param adSpace The ad space identifier.
     * @param touchEvent Optional MotionEvent for touch validation.
     * @return ValidationResult with potential issues and recommended action.
     */
    fun validateAdRequest(adSpace: String, touchEvent: MotionEvent? = null): ValidationResult {
        return validateAdRequestWithTelemetry(adSpace, touchEvent, null)
    }

    /**
     * Validate an ad request with optional Unity WebView telemetry JSON,
     * used in addition to native validations.
     */
    fun validateAdRequestWithTelemetry(
        adSpace: String,
        touchEvent: MotionEvent? = null,
        unityTelemetryJson: String? = null
    ): ValidationResult {
        // Keep behavior metrics fresh even when SDK is disabled
        behaviorAnalyzer.recordAdRequest()

        // The ad request has already been counted by behaviorAnalyzer at this point, even when
        // disabled. This pass path still runs (and caches) the device integrity check, and it does
        // not notify the listener.
        if (!isEnabled.get() || !config.enabled) {
            return ValidationResult.pass(getDeviceIntegrity())
        }

        val policy = getPolicyForAdSpace(adSpace)

        if (!policy.enabled) {
            return ValidationResult.pass(getDeviceIntegrity())
        }

        val result = performValidation(policy, touchEvent, unityTelemetryJson)

        // The listener runs synchronously on the caller's thread, only for validations that
        // actually ran.
        eventListener?.onValidationComplete(result, adSpace)

        Log.d(TAG, "Validation for '$adSpace': ${result.summary()}")

        return result
    }

    /**
     * Evaluate whether an ad should be shown for an ad space and return a structured JSON payload.
     *
     * The payload includes the decision (allow/buffer/block) plus diagnostics metadata.
     *
     * - When anti-fraud is disabled/not configured, returns `{"enabled":false}` and allows ads.
     * - When enabled, performs validation and returns metrics.
     */
    fun evaluateShowDecision(adSpace: String): String {
        return evaluateShowDecisionWithTelemetry(adSpace, null)
    }

    /**
     * Evaluate an ad show decision with optional Unity WebView telemetry JSON,
     * used in addition to native validations.
     */
    fun evaluateShowDecisionWithTelemetry(adSpace: String, unityTelemetryJson: String? = null): String {
        // A blank or whitespace-only ad space becomes "default" and is then looked up in adSpaces
        // like any other key.
        val normalizedAdSpace = adSpace.trim().ifBlank { "default" }

        return try {
            if (!isEnabled.get() || !config.enabled) {
                JSONObject().apply {
                    put("enabled", false)
                    put("ad_space", normalizedAdSpace)
                    put("action_taken", ActionMode.GHOST.name)
                    put("allow", true)
                    put("buffer_ms", 0)
                    put("risk_score", 0.0)
                    put("issues", JSONArray())
                }.toString()
            } else {
                // A disabled ad-space policy makes this return ValidationResult.pass, which still
                // goes through the mapping below.
                val result = validateAdRequestWithTelemetry(normalizedAdSpace, touchEvent = null, unityTelemetryJson = unityTelemetryJson)

                // The policy is looked up again here because bufferDurationMs comes from the
                // resolved policy, not from the ValidationResult.
                val policy = getPolicyForAdSpace(normalizedAdSpace)
                // A valid result is forced to GHOST whatever recommendedAction holds. buffer_ms is
                // non-zero only for BUFFER. For example, a bufferDurationMs of 1500 gives
                // buffer_ms 1500.
                val action = if (result.isValid) ActionMode.GHOST else result.recommendedAction
                val allow = action != ActionMode.BLOCK
                val bufferMs = if (action == ActionMode.BUFFER) policy.bufferDurationMs else 0

                val deviceIntegrity = result.deviceIntegrity
                val touchAnalysis = result.touchAnalysis
                val sensorAnalysis = result.sensorAnalysis
                val behaviorAnalysis = result.behaviorAnalysis
                val sensorSpoofingDetected = result.issues.any { it.code == "SENSOR_SPOOFING" }

                JSONObject().apply {
                    put("enabled", true)
                    put("ad_space", normalizedAdSpace)
                    put("action_taken", action.name)
                    put("allow", allow)
                    put("buffer_ms", bufferMs)
                    put("risk_score", result.riskScore)
                    put(
                        "issues",
                        JSONArray().apply {
                            result.issues.forEach { put(it.code) }
                        }
                    )

                    // Flattened diagnostics metadata
                    put("is_rooted", deviceIntegrity.isRooted)
                    put("is_emulator", deviceIntegrity.isEmulator)
                    put("is_app_tampered", deviceIntegrity.isAppTampered)
                    // JSONObject.NULL keeps the key present with a JSON null. Putting a Kotlin
                    // null would remove the key from the payload instead.
                    put("touch_pressure", touchAnalysis?.pressure?.toDouble() ?: JSONObject.NULL)
                    put("touch_size", touchAnalysis?.size?.toDouble() ?: JSONObject.NULL)
                    put("is_synthetic", touchAnalysis?.isSynthetic ?: false)
                    put("has_accessibility_service", touchAnalysis?.hasAccessibilityService ?: false)
                    put("tap_count", touchAnalysis?.tapCount ?: 0)
                    put("cooldown_ms", touchAnalysis?.timeSinceLastTap ?: JSONObject.NULL)
                    put("accelerometer_variance", sensorAnalysis?.accelerometerVariance?.toDouble() ?: JSONObject.NULL)
                    put("gyroscope_variance", sensorAnalysis?.gyroscopeVariance?.toDouble() ?: JSONObject.NULL)
                    put("motion_level", sensorAnalysis?.motionLevel?.toDouble() ?: JSONObject.NULL)
                    put(
                        "sensor_spoofing_detected",
                        (sensorAnalysis?.spoofingDetected == true) || sensorSpoofingDetected
                    )
                    put("time_since_install_ms", behaviorAnalysis?.timeSinceInstallMs ?: JSONObject.NULL)
                    put("time_in_app_before_ad_ms", behaviorAnalysis?.timeInAppBeforeAdMs ?: JSONObject.NULL)
                    put("screens_visited", behaviorAnalysis?.screensVisited ?: JSONObject.NULL)
                    // The analyzer's rate is scaled by 60 before output, so a rate of 0.05 is
                    // written as 3.0.
                    put("ad_request_rate", behaviorAnalysis?.let { it.adRequestRate * 60f }?.toDouble() ?: JSONObject.NULL)
                    put("installation_source", deviceIntegrity.installSource ?: JSONObject.NULL)
                }.toString()
            }
        } catch (e: Exception) {
            // Any exception produces an allow=true GHOST payload with enabled=false and the error
            // text, so callers still receive parseable JSON.
            Log.e(TAG, "Failed to evaluate show decision", e)
            JSONObject().apply {
                put("enabled", false)
                put("ad_space", normalizedAdSpace)
                put("action_taken", ActionMode.GHOST.name)
                put("allow", true)
                put("buffer_ms", 0)
                put("error", e.message ?: e.javaClass.simpleName)
            }.toString()
        }
    }

    /**
     * Validate a touch event.
     *
     * Call this from dispatchTouchEvent in your Activity.
     *
     * @param event The MotionEvent to validate.
     * @return TouchAnalysisResult with validation metrics.
     */
    fun validateTouch(event: MotionEvent): TouchAnalysisResult {
        // This always uses the default policy, because no ad space is known here.
        val policy = config.defaultPolicy
        return touchValidator.validateTouch(
            event,
            policy.cooldownMs,
            policy.frenzyTapThreshold
        )
    }

    /**
     * Execute the recommended action based on validation result.
     *
     * @param result The validation result.
     * @param adSpace The ad space identifier.
     * @param onShowSpinner Callback to show loading spinner (for BUFFER action).
     * @param onHideSpinner Callback to hide loading spinner.
     * @return true if ad request should proceed, false if blocked.
     */
    suspend fun executeAction(
        result: ValidationResult,
        adSpace: String,
        onShowSpinner: (() -> Unit)? = null,
        onHideSpinner: (() -> Unit)? = null
    ): Boolean {
        val policy = getPolicyForAdSpace(adSpace)

        // Ensure valid results always use GHOST (shift-left: detect but don't interrupt)
        val action = if (result.isValid) ActionMode.GHOST else result.recommendedAction

        // The audit event is built for every action, including GHOST. The listener sees it before
        // it is queued for tracking.
        val event = AntifraudEvent.fromValidation(
            placementName = adSpace,
            actionTaken = action,
            validation = result,
            userId = resolveUserId(),
            platform = PLATFORM_ANDROID,
            sdkVersion = VERSION,
            appVersion = resolveAppVersion(),
            deviceModel = Build.MODEL.orEmpty(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            installationSource = resolveInstallationSource(),
            timeSinceInstallMs = resolveTimeSinceInstallMs(),
            timeInAppBeforeAdMs = resolveTimeInAppBeforeAdMs(),
            cooldownMs = policy.cooldownMs.toLong(),
        )
        eventListener?.onEvent(event)
        tracking?.enqueue(
            TrackAntifraudRequest(
                appId = resolveAppId(),
                events = listOf(event),
            )
        )

        eventListener?.onActionExecuted(action, adSpace)

        when (action) {
            ActionMode.GHOST -> {
                Log.d(TAG, "GHOST: Ad request allowed with audit tracking")
                // Continue with ad request - invisible to user
                return true
            }

            ActionMode.BUFFER -> {
                if (policy.showLoadingSpinner) {
                    // The spinner callbacks are UI work, so they are run on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        onShowSpinner?.invoke()
                    }
                }

                // The delay suspends without blocking a thread. A bufferDurationMs of 0 or less
                // resumes immediately.
                delay(policy.bufferDurationMs.toLong())

                if (policy.showLoadingSpinner) {
                    withContext(Dispatchers.Main) {
                        onHideSpinner?.invoke()
                    }
                }

                Log.d(TAG, "BUFFER: Delayed ${policy.bufferDurationMs}ms, proceeding with ad")
                return true
            }

            ActionMode.BLOCK -> {
                Log.w(TAG, "BLOCK: Ad request blocked for '$adSpace'")
                return false
            }
        }
    }

    private fun resolveAppId(): String {
        return appIdOverride ?: context.packageName
    }

    private fun resolveAppVersion(): String {
        return try {
            val pm = context.packageManager
            val packageName = context.packageName
            // PackageInfoFlags is required from API 33. Older levels use the int-flag overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            // A blank versionName falls back to the version code, and longVersionCode exists only
            // from API 28. Any failure yields "".
            packageInfo.versionName?.takeIf { it.isNotBlank() }
                ?: if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toString() else packageInfo.versionCode.toString()
        } catch (_: Exception) {
            ""
        }
    }

    private fun resolveInstallationSource(): String? {
        return try {
            val pm = context.packageManager
            val packageName = context.packageName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val info = pm.getInstallSourceInfo(packageName)
                // From API 30 the installing package is preferred and the initiating package is
                // used as a fallback. Failure yields null.
                info.installingPackageName ?: info.initiatingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(packageName)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun resolveTimeSinceInstallMs(): Long {
        return try {
            val pm = context.packageManager
            val packageName = context.packageName
            val info = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            // This uses wall-clock time, so a clock set before the install time is clamped to 0.
            // Lookup failure also gives 0.
            val installTime = info.firstInstallTime
            (System.currentTimeMillis() - installTime).coerceAtLeast(0)
        } catch (_: Exception) {
            0
        }
    }

    private fun resolveTimeInAppBeforeAdMs(): Long {
        // For example, a session started at elapsed 10000 ms and an ad at 70000 ms gives 60000.
        return (SystemClock.elapsedRealtime() - sessionStartElapsedMs).coerceAtLeast(0)
    }

    private fun resolveUserId(): String {
        // An explicit user id wins. Otherwise getPublisherUserId is looked up reflectively on the
        // OfferwallSdk object instance, then getXifa(Context). Any reflection failure or blank value yields "".
        userIdOverride?.let { return it }
        return try {
            val clazz = Class.forName("com.example.offerwallsdk.OfferwallSdk")
            val sdk = clazz.getDeclaredField("INSTANCE").get(null)
            val method = clazz.getMethod("getPublisherUserId")
            val publisherUserId = method.invoke(sdk) as? String
            val normalizedPublisherUserId = publisherUserId?.trim()
            if (!normalizedPublisherUserId.isNullOrBlank()) {
                normalizedPublisherUserId
            } else {
                val xifaMethod = clazz.getMethod("getXifa", Context::class.java)
                val xifa = xifaMethod.invoke(sdk, context) as? String
                xifa?.trim()?.takeIf { it.isNotBlank() }.orEmpty()
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Get policy for a specific ad space.
     */
    fun getPolicyForAdSpace(adSpaceName: String): ResolvedPolicy {
        val default = config.defaultPolicy
        // An ad space with no override uses the default policy unchanged. An override can only
        // change enabled, action and riskScoreThreshold. Cooldown, frenzy, motion, buffer and
        // spinner settings always come from the default policy.
        val override = config.adSpaces[adSpaceName] ?: return ResolvedPolicy.fromDefault(default)

        return ResolvedPolicy(
            enabled = override.enabled,
            cooldownMs = default.cooldownMs,
            frenzyTapThreshold = default.frenzyTapThreshold,
            motionSensitivityEnabled = default.motionSensitivityEnabled,
            motionSensitivityThreshold = default.motionSensitivityThreshold,
            action = override.action?.let { ActionMode.fromString(it) }
                ?: ActionMode.fromString(default.action),
            bufferDurationMs = default.bufferDurationMs,
            showLoadingSpinner = default.showLoadingSpinner,
            riskScoreThreshold = override.riskScoreThreshold ?: default.riskScoreThreshold
        )
    }

    /**
     * Get device integrity check result.
     * Result is cached after first check.
     */
    fun getDeviceIntegrity(): DeviceIntegrityResult {
        // The result is computed once and cached until reset(). allowedInstallSources is read only
        // on that first call, so a later configure() with different sources has no effect until
        // reset().
        return cachedDeviceIntegrity ?: run {
            val allowedSources = config.deviceIntegrity?.allowedInstallSources ?: emptyList()
            deviceIntegrityChecker.check(allowedSources).also {
                cachedDeviceIntegrity = it
            }
        }
    }

    /**
     * Get device fingerprint for backend correlation.
     */
    fun getDeviceFingerprint(): String {
        return deviceIntegrityChecker.getDeviceFingerprint()
    }

    /**
     * Get current sensor analysis.
     */
    fun getSensorAnalysis(): SensorAnalysisResult {
        return sensorAnalyzer.analyze()
    }

    /**
     * Get current behavioral analysis.
     */
    fun getBehaviorAnalysis(): BehaviorAnalysisResult {
        return behaviorAnalyzer.analyze()
    }

    /**
     * Check if SDK is enabled.
     */
    fun isEnabled(): Boolean = isEnabled.get()

    /**
     * Get current configuration.
     */
    fun getConfig(): SafetyConfig = config

    /**
     * Perform full validation.
     */
    private fun performValidation(
        policy: ResolvedPolicy,
        touchEvent: MotionEvent?,
        unityTelemetryJson: String? = null
    ): ValidationResult {
        val issues = mutableListOf<ValidationIssue>()
        var riskScore = 0f

        // Device integrity
        val deviceIntegrity = getDeviceIntegrity()
        // Each device integrity issue is weighted by severity. For example, one HIGH plus one
        // MEDIUM issue adds 0.5 + 0.2 = 0.7, and a single CRITICAL issue already reaches the 1.0
        // cap.
        if (deviceIntegrity.hasIntegrityIssues()) {
            val integrityIssues = deviceIntegrity.toIssues()
            issues.addAll(integrityIssues)

            // Add to risk score
            integrityIssues.forEach { issue ->
                riskScore += when (issue.severity) {
                    ValidationIssue.Severity.CRITICAL -> 1.0f
                    ValidationIssue.Severity.HIGH -> 0.5f
                    ValidationIssue.Severity.MEDIUM -> 0.2f
                    ValidationIssue.Severity.LOW -> 0.1f
                }
            }
        }

        // Touch analysis
        val touchAnalysis = when {
            // If Unity telemetry is provided AND no native MotionEvent, use Unity telemetry
            unityTelemetryJson != null && touchEvent == null -> {
                // Unity telemetry is used only when no MotionEvent is given. When both are
                // present, the native event wins.
                touchValidator.validateUnityTelemetry(
                    unityTelemetryJson,
                    policy.cooldownMs,
                    policy.frenzyTapThreshold
                )
            }
            // Native MotionEvent takes precedence over Unity telemetry when both are provided;
            // otherwise the (possibly null) event is passed through to the validator.
            else -> {
                touchValidator.validateTouch(
                    touchEvent,
                    policy.cooldownMs,
                    policy.frenzyTapThreshold
                )
            }
        }
        issues.addAll(touchAnalysis.toIssues())
        if (touchAnalysis.isSynthetic) {
            riskScore += 0.5f
        }
        if (touchAnalysis.frenzyTapDetected) {
            riskScore += 0.2f
        }
        if (touchAnalysis.cooldownViolation) {
            riskScore += 0.1f
        }

        // Add risk for accessibility services when configured
        if (touchAnalysis.hasAccessibilityService && config.touchValidation?.blockAccessibilityService == true) {
            // Accessibility services add risk only when the touch config asks to block them.
            // Otherwise they are reported in diagnostics without affecting the score.
            riskScore += 0.15f
        }

        // Sensor analysis
        var sensorAnalysis: SensorAnalysisResult? = null
        // Sensor checks are gated by the top-level sensorValidation config, not by the ad-space
        // policy.
        if (config.sensorValidation?.enabled == true) {
            sensorAnalysis = sensorAnalyzer.analyze()
            issues.addAll(sensorAnalysis.toIssues())

            if (sensorAnalysis.spoofingDetected) {
                riskScore += 0.3f
            }

            val sensorCfg = config.sensorValidation
            // A motionThreshold in the sensor config takes priority over the policy threshold.
            // Only a motion level strictly above the threshold is flagged.
            val motionThreshold = sensorCfg?.motionThreshold ?: policy.motionSensitivityThreshold
            if (policy.motionSensitivityEnabled && sensorAnalysis.motionLevel > motionThreshold) {
                issues.add(
                    ValidationIssue(
                        code = "MOTION_ANOMALY",
                        severity = ValidationIssue.Severity.MEDIUM,
                        message = "Excessive motion detected during touch",
                        metadata = mapOf("motionLevel" to sensorAnalysis.motionLevel)
                    )
                )
                riskScore += 0.15f
            }
        }

        // Behavioral analysis
        var behaviorAnalysis: BehaviorAnalysisResult? = null
        if (config.behavioralAnalysis?.enabled == true) {
            behaviorAnalysis = behaviorAnalyzer.analyze()
            issues.addAll(behaviorAnalysis.toIssues())
            // The behavior score is weighted by 0.3, so a behavior riskScore of 0.5 adds 0.15. The
            // total is clamped to 0..1 afterwards, so synthetic (0.5) + frenzy (0.2) + cooldown
            // (0.1) + this 0.15 gives 0.95.
            riskScore += behaviorAnalysis.riskScore * 0.3f
        }

        // Normalize risk score
        riskScore = riskScore.coerceIn(0f, 1f)

        // Determine validity based on risk threshold and issue severities
        val hasCriticalOrHighIssue = issues.any { it.severity >= ValidationIssue.Severity.HIGH }
        // Any HIGH or CRITICAL issue makes the result invalid whatever the score. This relies on
        // Severity's declaration order placing CRITICAL at or after HIGH. Otherwise the comparison
        // is strict: with a threshold of 0.4, a score of 0.39 passes and 0.4 fails.
        val isValid = if (hasCriticalOrHighIssue) false else riskScore < policy.riskScoreThreshold

        // Set recommended action
        val recommendedAction = if (isValid) ActionMode.GHOST else policy.action

        return ValidationResult(
            isValid = isValid,
            issues = issues,
            riskScore = riskScore,
            deviceIntegrity = deviceIntegrity,
            touchAnalysis = touchAnalysis,
            sensorAnalysis = sensorAnalysis,
            behaviorAnalysis = behaviorAnalysis,
            recommendedAction = recommendedAction
        )
    }

    /**
     * Reset all analysis state.
     * Call when user signs out or session changes.
     */
    fun reset() {
        // Dropping the cached integrity result forces a fresh check on next use. User and app id
        // overrides and the session start time are kept.
        touchValidator.reset()
        sensorAnalyzer.reset()
        behaviorAnalyzer.resetSession()
        cachedDeviceIntegrity = null
        Log.d(TAG, "Anti-Fraud state reset")
    }

    /**
     * Shutdown the SDK and clean up resources.
     */
    fun shutdown() {
        sensorAnalyzer.stop()
        tracking?.shutdown()
        // The singleton is not cleared here, so initialize() keeps returning this instance.
        scope.cancel()
        Log.i(TAG, "Anti-Fraud shutdown")
    }

    /**
     * Get debug information about current state.
     */
    fun getDebugInfo(): Map<String, Any> {
        return mapOf(
            "version" to VERSION,
            "enabled" to isEnabled.get(),
            "configVersion" to config.version,
            "deviceFingerprint" to getDeviceFingerprint(),
            "deviceIntegrity" to (cachedDeviceIntegrity?.let {
                mapOf(
                    "isRooted" to it.isRooted,
                    "isEmulator" to it.isEmulator,
                    "isAppTampered" to it.isAppTampered,
                    "installSource" to (it.installSource ?: "unknown")
                )
            } ?: "not_checked"),
            "sensors" to sensorAnalyzer.getDebugInfo(),
            "behavior" to behaviorAnalyzer.getDebugInfo()
        )
    }
}
