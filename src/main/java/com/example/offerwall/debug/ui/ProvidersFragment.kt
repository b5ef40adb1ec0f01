/*
 * Shows the SDK's provider plan, read from DebugPanel.dataCollector, as a list with one row per
 * provider, and reloads it whenever a local broadcast with the DATA_UPDATED action arrives while
 * the fragment is started. onViewCreated finds the RecyclerView and fills it once. onStart and
 * onStop then add and remove the receiver, so updates only come in between them. Each row shows
 * the provider's init and content status and marks the active one. Its button uses reflection to
 * ask OfferwallSdk to show that provider.
 */
package com.example.offerwall.debug.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.example.offerwall.debug.DebugDataCollector
import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R

/**
 * Fragment for displaying Provider information
 */
class ProvidersFragment : Fragment() {
    
    private lateinit var recyclerView: RecyclerView
    
    /**
     * The intent's extras are ignored, so any matching broadcast leads to a full reload from the
     * collector.
     */
    private val dataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_providers, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // This must be assigned before refreshData runs, because reading an unassigned lateinit
        // property throws.
        recyclerView = view.findViewById(R.id.recyclerView)
        
        refreshData()
    }
    
    override fun onStart() {
        super.onStart()
        // onStart runs after onViewCreated, so a broadcast can only trigger refreshData once
        // recyclerView is set. Broadcasts sent while the fragment is stopped are missed, and the
        // list keeps its last snapshot until the next broadcast or until the view is created
        // again.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(dataReceiver, IntentFilter("com.example.offerwall.debug.DATA_UPDATED"))
    }
    
    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(dataReceiver)
        super.onStop()
    }
    
    private fun refreshData() {
        // A missing collector or an absent plan both give an empty list, so the screen shows no
        // rows instead of failing.
        val providers = DebugPanel.dataCollector?.lastProviderPlan ?: emptyList()
        // Each refresh installs a new adapter over the current snapshot rather than changing the
        // old one, so every row is rebuilt.
        recyclerView.adapter = ProviderAdapter(providers)
    }
    
    private class ProviderAdapter(
        private val providers: List<DebugDataCollector.ProviderPlanInfo>
    ) : RecyclerView.Adapter<ProviderViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_provider, parent, false)
            return ProviderViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ProviderViewHolder, position: Int) {
            // The SDK marks the current provider of the plan as active.
            holder.bind(providers[position], providers[position].isActive)
        }
        
        override fun getItemCount() = providers.size
    }
    
    private class ProviderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val providerName: TextView = itemView.findViewById(R.id.providerName)
        private val priorityBadge: TextView = itemView.findViewById(R.id.priorityBadge)
        private val initStatus: TextView = itemView.findViewById(R.id.initStatus)
        private val contentStatus: TextView = itemView.findViewById(R.id.contentStatus)
        private val activeIndicator: TextView = itemView.findViewById(R.id.activeIndicator)
        private val testProviderButton: Button = itemView.findViewById(R.id.testProviderButton)
        
        /**
         * Each branch below sets text, colour or visibility in both of its cases, so a recycled
         * holder never keeps state from the provider it showed before.
         */
        fun bind(info: DebugDataCollector.ProviderPlanInfo, isActive: Boolean) {
            providerName.text = info.provider
            priorityBadge.text = "Priority: ${info.priority}"
            
            // Init status
            if (info.isInitialized) {
                initStatus.text = "✓ Initialized"
                initStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.ellavex_ok))
            } else {
                initStatus.text = "✗ Not Initialized"
                initStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.ellavex_error))
            }
            
            // Content status
            if (info.hasContent) {
                contentStatus.text = "✓ Content Available"
                contentStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.ellavex_ok))
            } else {
                contentStatus.text = "✗ No Content"
                // A missing content status uses the info colour, not the error colour that marks a
                // provider which is not initialized.
                contentStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.ellavex_info))
            }
            
            // Active indicator
            if (isActive) {
                activeIndicator.visibility = View.VISIBLE
            } else {
                activeIndicator.visibility = View.GONE
            }
            
            // Priority badge color
            priorityBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ellavex_button))
            
            // Test button - enabled only if provider is initialized and has content
            val canTest = info.isInitialized && info.hasContent
            // For example, a provider that is initialized but has no content gives canTest =
            // false, so the button is disabled and reads "Cannot Test".
            testProviderButton.isEnabled = canTest
            testProviderButton.text = if (canTest) "Test ${info.provider}" else "Cannot Test"
            
            // The listener is replaced on every bind, so the captured canTest and provider always
            // match the row as it is now bound.
            testProviderButton.setOnClickListener {
                if (canTest) {
                    try {
                        // Use reflection to call OfferwallSdk.show()
                        val sdkClass = Class.forName("com.example.offerwallsdk.OfferwallSdk")
                        // The SDK is reached through the INSTANCE static field that a Kotlin
                        // object exposes. That field is read with a null receiver because it is
                        // static.
                        val instanceField = sdkClass.getDeclaredField("INSTANCE")
                        val instance = instanceField.get(null)
                        // show(Activity, providerIdOverride, adSpace): the provider goes in as the
                        // override, with the default ad space. Any other signature throws
                        // NoSuchMethodException, which the catch below reports.
                        val showMethod = sdkClass.getMethod("show", Activity::class.java, String::class.java, String::class.java)
                        
                        // The call is skipped, with only a toast, when the row's context is not
                        // itself an Activity.
                        val activity = itemView.context as? Activity
                        if (activity != null) {
                            showMethod.invoke(instance, activity, info.provider, null)
                            Toast.makeText(itemView.context, "Testing ${info.provider} offerwall", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(itemView.context, "Cannot get activity context", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // This catches every reflection failure, including an SDK class or
                        // INSTANCE field that cannot be found, and shows it as a toast instead of
                        // crashing the debug screen.
                        Toast.makeText(itemView.context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
