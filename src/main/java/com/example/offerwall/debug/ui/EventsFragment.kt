/*
 * Lists the debug events held by the DebugPanel data collector in a RecyclerView, narrows them
 * with filter chips, and can share the full log as plain text. A chip click stores the chosen
 * filter in currentFilter and calls loadEvents. loadEvents re-reads every event, passes them
 * through filterEvents, and swaps in a fresh adapter. Export reads the collector again and ignores
 * the active filter, so it always covers every event. Each row is rendered by EventViewHolder,
 * which colours only error-level entries differently.
 */
package com.example.offerwall.debug.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.offerwall.debug.DebugEvent
import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class EventsFragment : Fragment() {
    
    /**
     * Assigned in onViewCreated before the first loadEvents call. Any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced by a new instance on every loadEvents call rather than updated in place.
     */
    private lateinit var adapter: EventAdapter
    
    /**
     * Starts at ALL for each new fragment instance; filterEvents reads it on every reload.
     */
    private var currentFilter = EventFilter.ALL
    
    enum class EventFilter {
        ALL, CONFIG, INIT, SHOW, ERROR
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_events, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        recyclerView = view.findViewById(R.id.recyclerView)
        val exportButton = view.findViewById<Button>(R.id.exportButton)
        
        // Setup filter chips
        val chipAll = view.findViewById<com.google.android.material.chip.Chip>(R.id.chipAll)
        val chipConfig = view.findViewById<com.google.android.material.chip.Chip>(R.id.chipConfig)
        val chipInit = view.findViewById<com.google.android.material.chip.Chip>(R.id.chipInit)
        val chipShow = view.findViewById<com.google.android.material.chip.Chip>(R.id.chipShow)
        val chipError = view.findViewById<com.google.android.material.chip.Chip>(R.id.chipError)
        
        chipAll.setOnClickListener { applyFilter(EventFilter.ALL) }
        chipConfig.setOnClickListener { applyFilter(EventFilter.CONFIG) }
        chipInit.setOnClickListener { applyFilter(EventFilter.INIT) }
        chipShow.setOnClickListener { applyFilter(EventFilter.SHOW) }
        chipError.setOnClickListener { applyFilter(EventFilter.ERROR) }
        
        // Must run after recyclerView is assigned above, because loadEvents writes to it.
        loadEvents()
        
        exportButton.setOnClickListener {
            exportEventLog()
        }
    }
    
    /**
     * With no collector the list is empty and no scroll happens. Otherwise the view jumps to the
     * last filtered item, so five matching events scroll to position 4, the newest end if events
     * are stored in arrival order.
     */
    private fun loadEvents() {
        val dataCollector = DebugPanel.getDataCollector()
        val allEvents = dataCollector?.getAllEvents() ?: emptyList()
        
        val filteredEvents = filterEvents(allEvents)
        
        adapter = EventAdapter(filteredEvents)
        recyclerView.adapter = adapter
        
        // Scroll to bottom
        if (filteredEvents.isNotEmpty()) {
            recyclerView.scrollToPosition(filteredEvents.size - 1)
        }
    }
    
    /**
     * The filter is stored first so that the loadEvents call that follows already sees it.
     */
    private fun applyFilter(filter: EventFilter) {
        currentFilter = filter
        loadEvents()
    }
    
    /**
     * Matching is a case-insensitive substring test on type, so one event can fall under several
     * filters. For example, "config_failed" appears under both CONFIG and ERROR. SHOW also accepts
     * types containing "content", and ERROR also accepts any ERROR-level event whatever its type.
     */
    private fun filterEvents(events: List<DebugEvent>): List<DebugEvent> {
        return when (currentFilter) {
            EventFilter.ALL -> events
            EventFilter.CONFIG -> events.filter { it.type.contains("config", ignoreCase = true) }
            EventFilter.INIT -> events.filter { it.type.contains("init", ignoreCase = true) }
            EventFilter.SHOW -> events.filter { 
                it.type.contains("show", ignoreCase = true) || 
                it.type.contains("content", ignoreCase = true)
            }
            EventFilter.ERROR -> events.filter { 
                it.level == DebugEvent.EventLevel.ERROR || 
                it.type.contains("error", ignoreCase = true) ||
                it.type.contains("failed", ignoreCase = true)
            }
        }
    }
    
    /**
     * Returns without any feedback when there are no events or no collector, so the share sheet
     * only opens when there is something to send.
     */
    private fun exportEventLog() {
        val dataCollector = DebugPanel.getDataCollector()
        val allEvents = dataCollector?.getAllEvents() ?: emptyList()
        
        if (allEvents.isEmpty()) {
            return
        }
        
        val logText = buildString {
            append("Offerwall SDK Event Log\n")
            // The export time uses the device's default time zone; Locale.US keeps the digits and
            // format fixed.
            append("Exported: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\n")
            append("Total Events: ${allEvents.size}\n")
            // Uses the local times extension to draw an 80-character separator line.
            append("=".times(80))
            append("\n\n")
            
            allEvents.forEach { event ->
                append("[${formatTimestamp(event.timestamp)}] ${event.type}\n")
                append("  Provider: ${event.provider}\n")
                append("  Level: ${event.level}\n")
                // Events with an empty payload get no Payload line at all.
                if (event.payload.isNotEmpty()) {
                    append("  Payload: ${event.payload}\n")
                }
                append("\n")
            }
        }
        
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, logText)
            putExtra(Intent.EXTRA_SUBJECT, "Offerwall SDK Event Log")
        }
        // Wrapping the intent in a chooser makes the user pick the target app every time.
        startActivity(Intent.createChooser(intent, "Export Event Log"))
    }
    
    private fun formatTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        return sdf.format(Date(timestamp))
    }
    
    /**
     * Plain alias for repeat; "=".times(80) yields eighty equals signs.
     */
    private fun String.times(n: Int): String = this.repeat(n)
    
    /**
     * Holds a fixed list snapshot; filtering changes come from building a new adapter.
     */
    private class EventAdapter(
        private val events: List<DebugEvent>
    ) : RecyclerView.Adapter<EventViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_event, parent, false)
            return EventViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
            holder.bind(events[position])
        }
        
        override fun getItemCount(): Int = events.size
    }
    
    /**
     * Looks up the row's views once per holder so that bind only sets their values.
     */
    private class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val eventType: TextView = itemView.findViewById(R.id.eventType)
        private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        private val provider: TextView = itemView.findViewById(R.id.provider)
        private val payload: TextView = itemView.findViewById(R.id.payload)
        
        fun bind(event: DebugEvent) {
            eventType.text = event.type
            timestamp.text = formatTime(event.timestamp)
            provider.text = "Provider: ${event.provider}"
            
            // Color based on level (using resource colors)
            val colorRes = when (event.level) {
                DebugEvent.EventLevel.ERROR -> R.color.ellavex_error
                DebugEvent.EventLevel.WARNING -> android.R.color.white
                DebugEvent.EventLevel.INFO -> android.R.color.white
                DebugEvent.EventLevel.DEBUG -> android.R.color.white
            }
            eventType.setTextColor(ContextCompat.getColor(itemView.context, colorRes))
            
            // Show payload if available
            if (event.payload.isNotEmpty()) {
                payload.visibility = View.VISIBLE
                payload.text = event.payload.toString()
            } else {
                payload.visibility = View.GONE
            }
        }
        
        /**
         * Second-level precision, coarser than the exported log.
         */
        private fun formatTime(timestamp: Long): String {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
            return sdf.format(Date(timestamp))
        }
    }
}
