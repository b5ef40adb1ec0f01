/*
 * Fills a read-only screen with identity and targeting values from the DebugPanel data collector.
 * If no collector exists, all six fields show the same not-initialized message and nothing else
 * runs. Otherwise each field falls back to a descriptive default when its value is null or empty.
 * Custom properties come first from the SDK debug bridge, with override and inhibit markers, and
 * from the collector only when that attempt throws. Experiments are reduced to active assignments
 * and printed with an ID taken from whichever of three payload keys is present.
 */
package com.example.offerwall.debug.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R
import com.example.offerwallsdk.OfferwallSdk

internal class IdentifiersFragment : Fragment() {
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_identifiers, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val segmentAssignedValue = view.findViewById<TextView>(R.id.segmentAssignedValue)
        val xifaValue = view.findViewById<TextView>(R.id.xifaValue)
        val publisherUserIdValue = view.findViewById<TextView>(R.id.publisherUserIdValue)
        val hasAdvertisingIdValue = view.findViewById<TextView>(R.id.hasAdvertisingIdValue)
        val customPropertiesValue = view.findViewById<TextView>(R.id.customPropertiesValue)
        val activeExperimentsValue = view.findViewById<TextView>(R.id.activeExperimentsValue)
        
        // Get data collector and populate values
        val dataCollector = DebugPanel.getDataCollector()
        // Returning early here lets the code below use dataCollector without null checks.
        if (dataCollector == null) {
            // Show error state if data collector not initialized
            val notInitializedText = "Debug collector not initialized"
            segmentAssignedValue.text = notInitializedText
            xifaValue.text = notInitializedText
            publisherUserIdValue.text = notInitializedText
            hasAdvertisingIdValue.text = notInitializedText
            customPropertiesValue.text = notInitializedText
            activeExperimentsValue.text = notInitializedText
            return
        }
        
        // Segment assigned
        segmentAssignedValue.text = dataCollector.lastSegmentName ?: "Default"
        
        // XIFA
        xifaValue.text = dataCollector.xifa ?: "Not generated yet"
        
        // Publisher User ID
        publisherUserIdValue.text = dataCollector.publisherUserId ?: "Not set (using XIFA as fallback)"
        
        // Has advertising ID
        val hasAdIdStatus = dataCollector.hasAdvertisingId
        // hasAdvertisingId is a nullable Boolean, so null gets its own "unknown" label instead of
        // being shown as "No".
        hasAdvertisingIdValue.text = when (hasAdIdStatus) {
            true -> "✓ Yes"
            false -> "✗ No"
            null -> "Unknown (not set)"
        }
        
        // Custom properties from the debug bridge, with override/inhibit status
        runCatching {
            val runtimeProperties = OfferwallSdk.getDebugBridge()?.getCustomPropertyDebugState() ?: emptyMap()
            
            if (runtimeProperties.isEmpty()) {
                customPropertiesValue.text = "None"
            } else {
                // Entries are sorted by key so the order stays stable. When a property is both
                // inhibited and overridden, only [INHIBITED] is shown because that check comes
                // first.
                val formatted = runtimeProperties.values
                    .sortedBy { it.key }
                    .joinToString(separator = "\n") { prop ->
                        val status = when {
                            prop.isInhibited -> " [INHIBITED]"
                            prop.isOverridden -> " [OVERRIDE]"
                            else -> ""
                        }
                        "${prop.key}: ${prop.currentValue}$status"
                    }
                customPropertiesValue.text = formatted
            }
        }.onFailure {
            // Fall back to data collector
            val properties = dataCollector.customProperties
            if (properties.isEmpty()) {
                customPropertiesValue.text = "None"
            } else {
                // Shown in the map's own iteration order, unsorted and without status markers.
                val formatted = properties.entries.joinToString(separator = "\n") { 
                    "${it.key}: ${it.value}"
                }
                customPropertiesValue.text = formatted
            }
        }
        
        // Active experiments
        val assignments = dataCollector.getExperimentAssignments()
        // Inactive assignments are dropped entirely, so the screen says "No active experiments"
        // even when inactive ones exist.
        val activeExperiments = assignments.filter { it.isActive }
        if (activeExperiments.isEmpty()) {
            activeExperimentsValue.text = "No active experiments"
        } else {
            // A blank line separates experiments. A null group is shown as "Control".
            val formatted = activeExperiments.joinToString(separator = "\n\n") { experiment ->
                buildString {
                    append("Name: ${experiment.name}\n")
                    append("Group: ${experiment.group ?: "Control"}\n")
                    // Try to extract ID from raw payload
                    val id = experiment.rawPayload["experiment_id"] 
                        ?: experiment.rawPayload["id"]
                        ?: experiment.rawPayload["experimentId"]
                    // The first non-null value among experiment_id, id and experimentId is used.
                    // If none is present, the ID line is left out.
                    if (id != null) {
                        append("ID: $id")
                    }
                }
            }
            activeExperimentsValue.text = formatted
        }
    }
}
