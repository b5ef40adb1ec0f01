/*
 * Shows the state of an optional antifraud library on a debug screen, reaching every outside class
 * only by name through reflection, so the screen still runs when those classes are absent.
 * onViewCreated binds the views and wires the copy and test buttons, then runs refreshData, which
 * onResume also runs. refreshData asks for availability, the enabled and configured state, the
 * backend safety block, the last validation result and the library's debug info, and writes each
 * into its own view. Each lookup catches its own failure and falls back to placeholder text, false
 * or null, so one missing class or method leaves the other sections filled.
 */
package com.example.offerwall.debug.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.offerwall.debug.R
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Debug fragment for displaying and testing Antifraud functionality.
 * Shows configuration, validation results, and allows testing validation logic.
 */
class AntifraudFragment : Fragment() {

    companion object {
        private const val TAG = "AntifraudFragment"
        // Using fully qualified class names to avoid compile-time dependency
        private const val ANTIFRAUD_CLASS = "com.ellavex.antifraud.EllavexAntifraud"
        private const val PARSER_CLASS = "com.ellavex.antifraud.SafetyConfigParser"
    }

    /**
     * These lateinit views are assigned only in onViewCreated, so refreshData and the click
     * handlers must not run before it, or they throw UninitializedPropertyAccessException.
     */
    private lateinit var statusBadge: TextView
    private lateinit var availabilityText: TextView
    private lateinit var enabledText: TextView
    private lateinit var configuredText: TextView
    private lateinit var safetyConfigJson: TextView
    private lateinit var copySafetyConfigButton: MaterialButton
    private lateinit var validationResultText: TextView
    private lateinit var testValidationButton: MaterialButton
    private lateinit var debugInfoText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_antifraud, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        statusBadge = view.findViewById(R.id.statusBadge)
        availabilityText = view.findViewById(R.id.availabilityText)
        enabledText = view.findViewById(R.id.enabledText)
        configuredText = view.findViewById(R.id.configuredText)
        safetyConfigJson = view.findViewById(R.id.safetyConfigJson)
        copySafetyConfigButton = view.findViewById(R.id.copySafetyConfigButton)
        validationResultText = view.findViewById(R.id.validationResultText)
        testValidationButton = view.findViewById(R.id.testValidationButton)
        debugInfoText = view.findViewById(R.id.debugInfoText)

        // This copies whatever the JSON view shows. The button is disabled whenever the
        // placeholder text is shown, so only extracted safety JSON can be copied.
        copySafetyConfigButton.setOnClickListener {
            copyToClipboard("Safety Config", safetyConfigJson.text.toString())
        }

        testValidationButton.setOnClickListener {
            runTestValidation()
        }

        // On first display onViewCreated and then onResume both call refreshData, so every
        // reflective lookup runs twice.
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    private fun refreshData() {
        val isAvailable = isAntifraudAvailable()

        val sampleSnapshot = getSampleAppConfigSnapshot()
        // The result has three states. True or false comes from the helper, and null means the
        // helper class or method could not be reached.
        val sampleIsConfigured = getSampleAppIsConfigured()

        // Update status badge
        when {
            // Branch order decides the badge. Unavailable wins, then enabled, then an explicit
            // false from the helper. For example, available, not enabled and a null configured
            // state falls through to DISABLED rather than NOT CONFIGURED.
            !isAvailable -> {
                statusBadge.text = "NOT AVAILABLE"
                statusBadge.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ellavex_info))
            }
            isAntifraudEnabled() -> {
                statusBadge.text = "ENABLED"
                statusBadge.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ellavex_ok))
            }
            sampleIsConfigured == false -> {
                statusBadge.text = "NOT CONFIGURED"
                statusBadge.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ellavex_warning))
            }
            else -> {
                statusBadge.text = "DISABLED"
                statusBadge.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ellavex_warning))
            }
        }

        // Update availability
        availabilityText.text = "SDK: ${if (isAvailable) "✓ Available" else "✗ Not in classpath"}"

        // Update enabled/configured status
        if (isAvailable) {
            // This calls isAntifraudEnabled a second time, which invokes the library's initialize
            // again.
            val enabled = isAntifraudEnabled()
            enabledText.text = "Enabled: ${if (enabled) "✓ Yes" else "✗ No"}"

            // Check if antifraud is configured
            val configuredStatus = when {
                sampleIsConfigured == true -> "Configured: ✓ Yes"
                sampleIsConfigured == false -> {
                    // The error is shown only when it is a non-blank String. A null snapshot or a
                    // non-String error gives the plain "No" text.
                    val err = sampleSnapshot?.get("error") as? String
                    if (!err.isNullOrBlank()) "Configured: ✗ No ($err)" else "Configured: ✗ No"
                }
                else -> "Configured: ? Unknown"
            }
            configuredText.text = configuredStatus

            testValidationButton.isEnabled = true
        } else {
            enabledText.text = "Enabled: N/A"
            configuredText.text = "Configured: N/A"
            testValidationButton.isEnabled = false
        }

        // Update safety config JSON
        val rawSafety = extractSafetyConfigFromRawConfig()
        // rawSafety is already indented text from JSONObject.toString(2). formatJson parses it
        // again and returns the same layout.
        if (rawSafety != null) {
            safetyConfigJson.text = formatJson(rawSafety)
            copySafetyConfigButton.isEnabled = true
        } else {
            safetyConfigJson.text = "No safety config in backend response"
            copySafetyConfigButton.isEnabled = false
        }

        // Update last validation result
        updateValidationResult()

        // Update debug info
        updateDebugInfo()
    }

    private fun isAntifraudAvailable(): Boolean {
        // Only ClassNotFoundException is caught here. Any other Throwable from class loading
        // propagates out of refreshData.
        return try {
            Class.forName(ANTIFRAUD_CLASS)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    private fun isAntifraudEnabled(): Boolean {
        return try {
            val clazz = Class.forName(ANTIFRAUD_CLASS)
            // initialize is looked up as a static method taking a Context and invoked with a null
            // receiver. Its return value is used as the instance for isEnabled. The application
            // context is passed instead of the fragment's own context.
            val initMethod = clazz.getMethod("initialize", Context::class.java)
            val instance = initMethod.invoke(null, requireContext().applicationContext)
            val isEnabledMethod = clazz.getMethod("isEnabled")
            // A null or non-Boolean return counts as not enabled.
            isEnabledMethod.invoke(instance) as? Boolean ?: false
        } catch (e: Exception) {
            Log.d(TAG, "Could not check if antifraud is enabled: ${e.message}")
            false
        }
    }

    /**
     * Checks if antifraud is configured by calling the sample-app's AntifraudHelper.
     * Returns null when the helper is not available.
     */
    private fun getSampleAppIsConfigured(): Boolean? {
        return try {
            val helperClass = Class.forName("com.ellavex.sampleapp.AntifraudHelper")
            // This reads the static INSTANCE field that Kotlin generates for an object
            // declaration, then calls its methods on that singleton.
            val instance = helperClass.getDeclaredField("INSTANCE").get(null)
            val isConfiguredMethod = helperClass.getMethod("isConfigured")
            // A return value that is not a Boolean becomes null, the same as a missing helper.
            isConfiguredMethod.invoke(instance) as? Boolean
        } catch (e: Exception) {
            null
        }
    }

    private fun getSampleAppConfigSnapshot(): Map<String, Any?>? {
        return try {
            val helperClass = Class.forName("com.ellavex.sampleapp.AntifraudHelper")
            val instance = helperClass.getDeclaredField("INSTANCE").get(null)
            val snapshotMethod = helperClass.getMethod("getLastConfigSnapshot")
            // A null snapshot returns null, so callers cannot tell "no snapshot yet" from "helper
            // missing".
            val snap = snapshotMethod.invoke(instance) ?: return null

            val snapClass = snap.javaClass
            // The three getter results are stored without conversion. Of these keys, refreshData
            // reads only "error".
            val hadSafetyBlock = snapClass.getMethod("getHadSafetyBlock").invoke(snap)
            val parsedEnabled = snapClass.getMethod("getParsedEnabled").invoke(snap)
            val error = snapClass.getMethod("getError").invoke(snap)

            mapOf(
                "hadSafetyBlock" to hadSafetyBlock,
                "parsedEnabled" to parsedEnabled,
                "error" to error
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun extractSafetyConfigFromRawConfig(): String? {
        return try {
            val sdkClass = Class.forName("com.example.offerwallsdk.OfferwallSdk")
            val getLastRaw = sdkClass.getMethod("getLastRawConfigResponse")
            // A null or non-String response ends with null. A string that is not valid JSON makes
            // the JSONObject constructor throw, and the catch below turns that into null.
            val raw = getLastRaw.invoke(null) as? String ?: return null

            val rootObj = JSONObject(raw)
            // optJSONObject returns null when "safety" is missing or is not an object. For
            // example, {"safety":{"a":1}} yields the safety object, printed with two-space
            // indentation.
            val safetyObj = rootObj.optJSONObject("safety") ?: return null
            safetyObj.toString(2)
        } catch (e: Exception) {
            Log.d(TAG, "Could not extract safety config: ${e.message}")
            null
        }
    }

    private fun updateValidationResult() {
        try {
            val helperClass = Class.forName("com.ellavex.sampleapp.AntifraudHelper")
            val instanceField = helperClass.getDeclaredField("INSTANCE")
            val helperInstance = instanceField.get(null)
            val getLastResultMethod = helperClass.getMethod("getLastValidationResult")
            val lastResult = getLastResultMethod.invoke(helperInstance)

            if (lastResult != null) {
                val resultClass = lastResult.javaClass
                val isValidMethod = resultClass.getMethod("isValid")
                val getRiskScoreMethod = resultClass.getMethod("getRiskScore")
                val getRecommendedActionMethod = resultClass.getMethod("getRecommendedAction")
                val getIssuesMethod = resultClass.getMethod("getIssues")
                val getTimestampMethod = resultClass.getMethod("getTimestamp")

                // These are hard casts. A type mismatch throws ClassCastException, which the catch
                // turns into "No validation data available".
                val isValid = isValidMethod.invoke(lastResult) as Boolean
                val riskScore = getRiskScoreMethod.invoke(lastResult) as Float
                val action = getRecommendedActionMethod.invoke(lastResult) as String
                val issues = getIssuesMethod.invoke(lastResult) as List<*>
                val timestamp = getTimestampMethod.invoke(lastResult) as Long

                // The timestamp is read as epoch milliseconds and only the time of day is shown,
                // in the default locale's digits.
                val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    .format(Date(timestamp))

                val sb = StringBuilder()
                sb.append("Time: $time\n")
                sb.append("Valid: ${if (isValid) "✓ Yes" else "✗ No"}\n")
                // The score is rounded to two decimals using the default locale, so 0.4567 shows
                // as 0.46 or 0,46 depending on that locale.
                sb.append("Risk Score: ${String.format("%.2f", riskScore)}\n")
                sb.append("Action: $action\n")
                if (issues.isNotEmpty()) {
                    // joinToString uses ", " between items and each item's toString.
                    sb.append("Issues: ${issues.joinToString()}")
                }

                validationResultText.text = sb.toString()
            } else {
                validationResultText.text = "No validation performed yet"
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not get last validation result: ${e.message}")
            validationResultText.text = "No validation data available"
        }
    }

    private fun updateDebugInfo() {
        try {
            if (!isAntifraudAvailable()) {
                debugInfoText.text = "Antifraud SDK not available in classpath.\n\n" +
                    "To enable:\n" +
                    "1. Add ellavex-antifraud dependency\n" +
                    "2. Rebuild the app"
                return
            }

            val antifraudClass = Class.forName(ANTIFRAUD_CLASS)
            val initMethod = antifraudClass.getMethod("initialize", Context::class.java)
            // initialize is invoked again on every refresh to get the instance for getDebugInfo.
            val instance = initMethod.invoke(null, requireContext().applicationContext)
            
            val getDebugInfoMethod = antifraudClass.getMethod("getDebugInfo")
            // A null or non-Map result gives "No debug info available".
            val debugInfo = getDebugInfoMethod.invoke(instance) as? Map<*, *>
            
            if (debugInfo != null) {
                val formatted = formatDebugInfo(debugInfo)
                debugInfoText.text = formatted
            } else {
                debugInfoText.text = "No debug info available"
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not get debug info: ${e.message}")
            debugInfoText.text = "Error getting debug info: ${e.message}"
        }
    }

    private fun runTestValidation() {
        try {
            val helperClass = Class.forName("com.ellavex.sampleapp.AntifraudHelper")
            val instanceField = helperClass.getDeclaredField("INSTANCE")
            val helperInstance = instanceField.get(null)
            // The method is matched by its exact parameter types, String then MotionEvent. A
            // different signature throws NoSuchMethodException, which ends in the error toast.
            val validateMethod = helperClass.getMethod("validateAdRequest", String::class.java,
                MotionEvent::class.java)
            // A fixed label and a null MotionEvent are passed. Only a non-null return is treated
            // as completed, and the panel is then refilled from whatever getLastValidationResult
            // returns next.
            val result = validateMethod.invoke(helperInstance, "debug_test", null)
            if (result != null) {
                updateValidationResult()
                Toast.makeText(requireContext(), "Validation completed", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "Validation failed", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Test validation failed", e)
            Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Input that does not parse as a JSON object is returned unchanged instead of failing.
     */
    private fun formatJson(json: String): String {
        return try {
            JSONObject(json).toString(2)
        } catch (e: Exception) {
            json
        }
    }

    /**
     * Only one level of nested maps is expanded, with each inner entry indented by two spaces.
     * Deeper values print through their toString. For example, {a=1, b={c=2}} becomes "a: 1",
     * "b:", "  c: 2".
     */
    private fun formatDebugInfo(debugInfo: Map<*, *>): String {
        val sb = StringBuilder()
        for ((key, value) in debugInfo) {
            when (value) {
                is Map<*, *> -> {
                    sb.append("$key:\n")
                    for ((k, v) in value) {
                        sb.append("  $k: $v\n")
                    }
                }
                else -> sb.append("$key: $value\n")
            }
        }
        // trimEnd drops the trailing newline left by the last entry. An empty map gives an empty
        // string.
        return sb.toString().trimEnd()
    }

    private fun copyToClipboard(label: String, text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        // The toast reuses the clip label, so the copy button shows "Safety Config copied to
        // clipboard".
        Toast.makeText(requireContext(), "$label copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}
