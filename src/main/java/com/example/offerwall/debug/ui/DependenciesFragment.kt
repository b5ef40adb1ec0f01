/*
 * Lists the result of DependencyChecker.checkAllDependencies in a RecyclerView, one row per
 * provider. Each row shows the adapter status, the SDK status, an optional version and error line,
 * and an overall icon and badge. The check runs each time the fragment's view is created, and the
 * adapter keeps that fixed list, so the rows do not change until the view is rebuilt. Rows split
 * on isService: for service providers the adapter column is shown as optional, a missing SDK is
 * gray rather than red, the error line is hidden, and the overall state comes from the SDK status
 * alone.
 */
package com.example.offerwall.debug.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.offerwall.debug.DependencyChecker
import com.example.offerwall.debug.DependencyInfo
import com.example.offerwall.debug.DependencyStatus
import com.example.offerwall.debug.R

/**
 * Dependencies tab - shows adapter and native SDK status for each provider
 */
class DependenciesFragment : Fragment() {
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dependencies, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        
        // Check dependencies once when the view is created
        val dependencies = DependencyChecker.checkAllDependencies()
        
        // No layout manager is set in code, so fragment_dependencies must supply one on the
        // RecyclerView; without it the list renders nothing.
        recyclerView.adapter = DependencyAdapter(dependencies)
    }
    
    /**
     * Holds the list it was given and never updates it, so there are no change notifications.
     */
    private class DependencyAdapter(
        private val dependencies: List<DependencyInfo>
    ) : RecyclerView.Adapter<DependencyViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DependencyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dependency, parent, false)
            return DependencyViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: DependencyViewHolder, position: Int) {
            holder.bind(dependencies[position])
        }
        
        override fun getItemCount(): Int = dependencies.size
    }
    
    /**
     * Looks up every child view once per holder so bind only sets values; item_dependency must
     * contain all eight ids.
     */
    private class DependencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val statusIcon: ImageView = itemView.findViewById(R.id.statusIcon)
        private val providerName: TextView = itemView.findViewById(R.id.providerName)
        private val sdkName: TextView = itemView.findViewById(R.id.sdkName)
        private val adapterStatus: TextView = itemView.findViewById(R.id.adapterStatus)
        private val sdkStatus: TextView = itemView.findViewById(R.id.sdkStatus)
        private val version: TextView = itemView.findViewById(R.id.version)
        private val errorMessage: TextView = itemView.findViewById(R.id.errorMessage)
        private val statusBadge: TextView = itemView.findViewById(R.id.statusBadge)
        
        /**
         * Every view touched here is set on every path, including visibility for version and
         * error. Holders are recycled, and a row would otherwise keep text, color or icon from the
         * row it showed before.
         */
        fun bind(info: DependencyInfo) {
            providerName.text = info.providerName
            sdkName.text = info.sdkName
            
            // Update adapter status
            if (info.isService) {
                // For service providers, show "Service (optional)" for adapter status
                adapterStatus.text = "Service (optional)"
                // Service rows never read adapterStatus, so its value has no effect on their
                // display.
                adapterStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_info))
            } else {
                when (info.adapterStatus) {
                    DependencyStatus.OK -> {
                        adapterStatus.text = "Adapter: ✓ OK"
                        adapterStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_ok))
                    }
                    DependencyStatus.MISSING -> {
                        adapterStatus.text = "Adapter: ✗ MISSING"
                        adapterStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_error))
                    }
                    DependencyStatus.UNKNOWN -> {
                        adapterStatus.text = "Adapter: ? UNKNOWN"
                        adapterStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_warning))
                    }
                }
            }
            
            // Update SDK status - for service providers, "Not included" is gray (info), not red (error)
            // If requiredClass is null, SDK is N/A
            if (info.requiredClass == null) {
                // SDK is N/A - show gray "Native SDK: N/A"
                sdkStatus.text = "Native SDK: N/A"
                // A null requiredClass overrides sdkStatus for this line only, and the overall
                // badge below still uses sdkStatus. So a service row with no required class and a
                // MISSING sdkStatus reads Native SDK: N/A in gray but gets the OPTIONAL badge.
                sdkStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_info))
            } else {
                // Only the label depends on isService: an OK service row reads SDK: ✓ OK, while an
                // OK non-service row reads Native SDK: ✓ OK.
                val label = if (info.isService) "SDK" else "Native SDK"
                when (info.sdkStatus) {
                    DependencyStatus.OK -> {
                        sdkStatus.text = "$label: ✓ OK"
                        sdkStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_ok))
                    }
                    DependencyStatus.MISSING -> {
                        sdkStatus.text = "$label: ✗ Not included"
                        if (info.isService) {
                            // Service providers: "Not included" is informational (gray)
                            sdkStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_info))
                        } else {
                            // Non-service providers: "Not included" is an error (red)
                            sdkStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_error))
                        }
                    }
                    DependencyStatus.UNKNOWN -> {
                        sdkStatus.text = "$label: ? UNKNOWN"
                        sdkStatus.setTextColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_warning))
                    }
                }
            }
            
            // Show version if available
            if (info.version != null) {
                // Shown as Version: followed by the value; the else branch uses GONE rather than
                // INVISIBLE so the row takes no space for it.
                version.visibility = View.VISIBLE
                version.text = "Version: ${info.version}"
            } else {
                version.visibility = View.GONE
            }
            
            // Show error message if available
            if (info.errorMessage != null && !info.isService) {
                // For a service row an errorMessage is never shown, matching its missing SDK being
                // treated as optional below.
                errorMessage.visibility = View.VISIBLE
                errorMessage.text = info.errorMessage
            } else {
                errorMessage.visibility = View.GONE
            }
            
            // Determine overall status based on provider type
            val overallStatus = if (info.isService) {
                // For service providers, only SDK status matters
                info.sdkStatus
            } else {
                // For non-service providers, both adapter and SDK must be OK
                when {
                    // Checked in this order, MISSING outranks UNKNOWN. Adapter OK with SDK UNKNOWN
                    // gives UNKNOWN, while adapter UNKNOWN with SDK MISSING gives MISSING because
                    // the second branch matches before else.
                    info.adapterStatus == DependencyStatus.OK && info.sdkStatus == DependencyStatus.OK -> DependencyStatus.OK
                    info.adapterStatus == DependencyStatus.MISSING || info.sdkStatus == DependencyStatus.MISSING -> DependencyStatus.MISSING
                    else -> DependencyStatus.UNKNOWN
                }
            }
            
            // Each branch sets the icon, its tint, the badge text and the badge color together, so
            // no part of the header is left over from a recycled row.
            when (overallStatus) {
                DependencyStatus.OK -> {
                    // Icons are platform drawables from android.R, and setColorFilter tints them
                    // with the status color.
                    statusIcon.setImageResource(android.R.drawable.checkbox_on_background)
                    statusIcon.setColorFilter(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_ok))
                    statusBadge.text = "OK"
                    statusBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_ok))
                }
                DependencyStatus.MISSING -> {
                    // A service row reaches this branch only when its sdkStatus is MISSING, and
                    // then shows OPTIONAL instead of MISSING.
                    if (info.isService) {
                        // Service providers: "Not included" is optional (info level, not error)
                        statusIcon.setImageResource(android.R.drawable.ic_menu_info_details)
                        statusIcon.setColorFilter(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_info))
                        statusBadge.text = "OPTIONAL"
                        statusBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_info))
                    } else {
                        // Non-service providers: "Not included" is an error
                        statusIcon.setImageResource(android.R.drawable.ic_delete)
                        statusIcon.setColorFilter(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_error))
                        statusBadge.text = "MISSING"
                        statusBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_error))
                    }
                }
                // UNKNOWN looks the same for both kinds, so a service row with an UNKNOWN SDK
                // still gets the warning color, unlike a missing one.
                DependencyStatus.UNKNOWN -> {
                    statusIcon.setImageResource(android.R.drawable.ic_dialog_alert)
                    statusIcon.setColorFilter(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_warning))
                    statusBadge.text = "UNKNOWN"
                    statusBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, com.example.offerwall.debug.R.color.ellavex_warning))
                }
            }
        }
    }
}
