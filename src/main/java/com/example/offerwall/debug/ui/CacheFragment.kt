/*
 * Shows a debug screen with the cached config and a list of pending events, both read from the
 * collector that DebugPanel.getDataCollector returns. reloadData pulls fresh values when the
 * fragment starts and whenever a local DATA_UPDATED broadcast arrives while it is started; the
 * receiver is registered in onStart and removed in onStop, so updates are only taken while the
 * screen is visible. Config JSON is re-indented by two spaces when it parses, and pending events
 * feed an inner RecyclerView adapter that replaces its whole list on each reload. The view fields
 * are lateinit and set in onViewCreated, so reloadData must not run before that.
 */
package com.example.offerwall.debug.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.offerwall.debug.DebugDataCollector
import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class CacheFragment : Fragment() {

    private lateinit var configContainer: View
    private lateinit var configEmptyView: View
    private lateinit var configSourceView: TextView
    private lateinit var configAgeView: TextView
    private lateinit var configJsonView: TextView
    private lateinit var copyConfigButton: Button

    private lateinit var eventsRecycler: RecyclerView
    private lateinit var eventsEmptyView: View
    private val eventsAdapter =
        PendingEventAdapter()

    /**
     * The intent contents are ignored; any broadcast matching the filter triggers a full reload of
     * both sections.
     */
    private val collectorBroadcast = object : android.content.BroadcastReceiver() {
        override fun onReceive(
            context: android.content.Context?,
            intent: android.content.Intent?
        ) {
            reloadData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_cache, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configContainer = view.findViewById(R.id.cacheConfigContainer)
        configEmptyView = view.findViewById(R.id.cacheConfigEmpty)
        configSourceView = view.findViewById(R.id.cacheConfigSource)
        configAgeView = view.findViewById(R.id.cacheConfigAge)
        configJsonView = view.findViewById(R.id.cacheConfigValue)
        copyConfigButton = view.findViewById(R.id.cacheCopyButton)
        eventsRecycler = view.findViewById(R.id.pendingEventsRecycler)
        eventsEmptyView = view.findViewById(R.id.pendingEventsEmpty)

        eventsRecycler.layoutManager =
            LinearLayoutManager(requireContext())
        eventsRecycler.adapter = eventsAdapter

        copyConfigButton.setOnClickListener {
            // Null, empty or blank text ends the click early, so the clipboard keeps whatever it
            // held before.
            val text = configJsonView.text?.toString()?.takeIf { it.isNotBlank() } ?: return@setOnClickListener
            val clipboard =
                requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            clipboard.setPrimaryClip(
                android.content.ClipData.newPlainText("CachedConfig", text)
            )
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                collectorBroadcast,
                android.content.IntentFilter("com.example.offerwall.debug.DATA_UPDATED")
            )
        // Reloading here picks up changes made while the fragment was stopped, because no
        // broadcasts are received in that time.
        reloadData()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(collectorBroadcast)
        super.onStop()
    }

    private fun reloadData() {
        val collector = DebugPanel.getDataCollector()
        val cachedConfig = collector?.getCachedConfig()
        // A null collector, a null config and a config whose JSON is blank all count as empty and
        // show the empty view instead.
        if (cachedConfig != null && cachedConfig.json.isNotBlank()) {
            configContainer.visibility = View.VISIBLE
            configEmptyView.visibility = View.GONE
            configSourceView.text =
                getString(R.string.cache_config_source, cachedConfig.source ?: "-")
            configAgeView.text =
                getString(
                    R.string.cache_config_age,
                    formatAge(cachedConfig.ageMs)
                )
            configJsonView.text = formatJson(cachedConfig.json)
        } else {
            configContainer.visibility = View.GONE
            configEmptyView.visibility = View.VISIBLE
        }

        // With no collector the list becomes empty, which also switches the empty view on.
        val pendingEvents = collector?.getPendingEvents().orEmpty()
        eventsAdapter.submitList(pendingEvents)
        eventsEmptyView.visibility = if (pendingEvents.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A string starting with neither a brace nor a bracket, or one that fails to parse, comes back
     * as the original raw text, untrimmed. For example "  {\"a\":1}" trims, parses as an object
     * and becomes the two-space indented form with "a" on its own line.
     */
    private fun formatJson(raw: String): String = runCatching {
        val trimmed = raw.trim()
        when {
            trimmed.startsWith("{") -> JSONObject(trimmed).toString(2)
            trimmed.startsWith("[") -> JSONArray(trimmed).toString(2)
            else -> raw
        }
    }.getOrElse { raw }

    /**
     * Units truncate down and only the two largest are shown: 3,725,000 ms gives 3725 s, 62 min
     * and 1 h, so "1h 2m". 500 ms gives 0 s, which maxOf raises to "1s"; zero or negative input
     * returns "0s".
     */
    private fun formatAge(ageMs: Long): String {
        if (ageMs <= 0) return "0s"
        val seconds = ageMs / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        return when {
            hours > 0 -> "${hours}h ${minutes % 60}m"
            minutes > 0 -> "${minutes}m ${seconds % 60}s"
            else -> "${maxOf(1, seconds)}s"
        }
    }

    /**
     * A new formatter is built per call, using the device's default time zone with Locale.US
     * digits.
     */
    private fun formatTimestamp(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp))

    private fun prettyPayload(payload: String): String {
        // Blank payloads show as "{}" instead of reaching formatJson.
        if (payload.isBlank()) return "{}"
        return formatJson(payload)
    }

    /**
     * Declared inner so rows can call the fragment's getString and formatting helpers.
     */
    private inner class PendingEventAdapter :
        RecyclerView.Adapter<PendingEventViewHolder>() {

        private val items = mutableListOf<DebugDataCollector.PendingEventDebugInfo>()

        /**
         * Items are copied into the adapter's own list, so later changes to the caller's list do
         * not reach it; notifyDataSetChanged then rebinds every row.
         */
        fun submitList(newItems: List<DebugDataCollector.PendingEventDebugInfo>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingEventViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pending_event, parent, false)
            return PendingEventViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: PendingEventViewHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    private inner class PendingEventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val typeText: TextView = view.findViewById(R.id.eventType)
        private val providerText: TextView = view.findViewById(R.id.eventProvider)
        private val timestampText: TextView = view.findViewById(R.id.eventTimestamp)
        private val retryText: TextView = view.findViewById(R.id.eventRetry)
        private val priorityText: TextView = view.findViewById(R.id.eventPriority)
        private val payloadText: TextView = view.findViewById(R.id.eventPayload)

        /**
         * getString here resolves through the fragment, so binding relies on the fragment still
         * being attached.
         */
        fun bind(info: DebugDataCollector.PendingEventDebugInfo) {
            typeText.text = info.type
            providerText.text = info.provider
            timestampText.text = getString(
                R.string.cache_event_timestamp,
                formatTimestamp(info.timestamp)
            )
            retryText.text = getString(
                R.string.cache_event_retry,
                info.retryCount
            )
            priorityText.text = getString(
                R.string.cache_event_priority,
                info.priority
            )
            payloadText.text = prettyPayload(info.payload)
        }
    }
}
