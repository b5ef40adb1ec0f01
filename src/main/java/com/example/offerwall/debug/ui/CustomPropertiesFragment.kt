/*
 * Lists the custom properties held in the Offerwall SDK debug bridge's debug state and lets the
 * user add or edit overrides, clear them, and inhibit or re-enable properties. Every read goes
 * through refreshData, which pulls the bridge's map, turns it into CustomPropertyInfo rows sorted
 * by key, and hands them to the adapter. Every write, whether from the fragment's buttons or a
 * row's buttons, calls the bridge and then refreshData, so the list always shows the bridge's
 * state rather than local edits. The list is also re-read on resume and whenever a local
 * DATA_UPDATED broadcast arrives while the fragment is started.
 */
package com.example.offerwall.debug.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.offerwall.debug.R
import com.example.offerwallsdk.OfferwallSdk

/**
 * Fragment for viewing and managing custom properties
 * Allows viewing current values, setting overrides, and inhibiting properties
 */
class CustomPropertiesFragment : Fragment() {

    /**
     * These lateinit views and the adapter are assigned in onViewCreated, so refreshData must not
     * run before that point or it throws on uninitialized access.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CustomPropertyAdapter
    private lateinit var emptyState: TextView

    /**
     * Re-reads the whole state on every matching local broadcast, whatever the intent holds; it
     * only receives between onStart and onStop.
     */
    private val dataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_custom_properties, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        emptyState = view.findViewById(R.id.emptyState)
        val addButton = view.findViewById<Button>(R.id.addPropertyButton)
        val clearButton = view.findViewById<Button>(R.id.clearAllButton)

        // Setup RecyclerView
        adapter = CustomPropertyAdapter { refreshData() }
        // The adapter passes refreshData down to each view holder, so row actions re-read the
        // bridge after they write.
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        addButton.setOnClickListener { showAddPropertyDialog() }
        clearButton.setOnClickListener { clearAllProperties() }

        // Fills the list right away; onResume calls refreshData again, so the first display reads
        // the bridge twice.
        refreshData()
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with unregistration in onStop, so a broadcast sent while the
        // fragment is stopped does not trigger a refresh.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            dataReceiver,
            IntentFilter("com.example.offerwall.debug.DATA_UPDATED")
        )
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataReceiver)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * If getDebugBridge returns null, the map is empty and the empty state is shown. Otherwise
     * each entry is copied field by field into a CustomPropertyInfo and sorted by key, so keys
     * "zone", "age" and "level" display as age, level, zone.
     */
    private fun refreshData() {
        val debugBridge = OfferwallSdk.getDebugBridge()

        // Get all custom properties from debug bridge's debug state (includes inhibited ones)
        val customPropertiesDebugState: Map<String, OfferwallSdk.DebugCustomProperty> = debugBridge?.getCustomPropertyDebugState() ?: emptyMap()

        // Convert to display info objects
        val propertyInfoList = customPropertiesDebugState.values.map { property ->
            CustomPropertyInfo(
                key = property.key,
                originalValue = property.originalValue,
                currentValue = property.currentValue,
                isInhibited = property.isInhibited,
                isOverridden = property.isOverridden
            )
        }.sortedBy { it.key }

        // Update UI
        if (propertyInfoList.isEmpty()) {
            // The list and the empty-state text are switched together so that exactly one of them
            // is visible.
            recyclerView.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyState.visibility = View.GONE
        }

        // The adapter is given the new list even when it is empty, so rows from an earlier
        // non-empty state are removed.
        adapter.updateProperties(propertyInfoList)

    }

    private fun showAddPropertyDialog() {
        val context = requireContext()
        val dialogView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null)

        // Create custom dialog layout programmatically
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // These are raw pixel values, since setPadding takes pixels.
            setPadding(48, 32, 48, 32)
        }

        val keyInput = EditText(context).apply {
            hint = "Property key (e.g., user_level)"
        }

        val valueInput = EditText(context).apply {
            hint = "Property value (e.g., premium)"
        }

        val keyLabel = TextView(context).apply {
            text = "Key:"
            setPadding(0, 0, 0, 8)
        }

        val valueLabel = TextView(context).apply {
            text = "Value:"
            setPadding(0, 16, 0, 8)
        }

        container.addView(keyLabel)
        container.addView(keyInput)
        container.addView(valueLabel)
        container.addView(valueInput)

        // The key and value are trimmed before the check, so input made only of spaces counts as
        // empty and produces the toast instead of an override.
        AlertDialog.Builder(context)
            .setTitle("Add Custom Property")
            .setView(container)
            .setPositiveButton("Add") { _, _ ->
                val key = keyInput.text.toString().trim()
                val value = valueInput.text.toString().trim()

                if (key.isNotEmpty() && value.isNotEmpty()) {
                    setCustomProperty(key, value)
                } else {
                    Toast.makeText(context, "Both key and value are required", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Stores the override through the bridge. The toast says the config must be fetched before the
     * value applies, and the refresh then shows the row as the bridge now reports it.
     */
    private fun setCustomProperty(key: String, value: String) {
        val debugBridge = OfferwallSdk.getDebugBridge()
        debugBridge?.setCustomPropertyOverride(key, value)
        Toast.makeText(
            requireContext(),
            "Property added: $key \u2192 $value\nFetch config to apply.",
            Toast.LENGTH_LONG
        ).show()
        refreshData()
    }

    /**
     * Clears every override in one bridge call and then reloads the list, so the rows show
     * whatever state the bridge reports after the clear.
     */
    private fun clearAllProperties() {
        val debugBridge = OfferwallSdk.getDebugBridge()
        debugBridge?.clearCustomPropertyOverrides()
        Toast.makeText(requireContext(), "All property overrides cleared", Toast.LENGTH_SHORT).show()
        refreshData()
    }

    // Data classes

    data class CustomPropertyInfo(
        val key: String,
        val originalValue: String,
        val currentValue: String,
        val isInhibited: Boolean,
        val isOverridden: Boolean
    )

    // Adapters

    private class CustomPropertyAdapter(
        private val onDataChanged: () -> Unit
    ) : RecyclerView.Adapter<CustomPropertyViewHolder>() {

        /**
         * The list is replaced as a whole, and notifyDataSetChanged rebinds every visible row; no
         * per-item diffing is done.
         */
        private var properties: List<CustomPropertyInfo> = emptyList()

        fun updateProperties(newProperties: List<CustomPropertyInfo>) {
            properties = newProperties
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomPropertyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_custom_property, parent, false)
            // Each holder gets the same callback, which runs the fragment's refreshData after any
            // row action.
            return CustomPropertyViewHolder(view, onDataChanged)
        }

        override fun onBindViewHolder(holder: CustomPropertyViewHolder, position: Int) {
            holder.bind(properties[position])
        }

        override fun getItemCount() = properties.size
    }

    // ViewHolders

    private class CustomPropertyViewHolder(
        itemView: View,
        private val onDataChanged: () -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val propertyKey: TextView = itemView.findViewById(R.id.propertyKey)
        private val propertyValue: TextView = itemView.findViewById(R.id.propertyValue)
        private val overrideBadge: TextView = itemView.findViewById(R.id.overrideBadge)
        private val editButton: Button = itemView.findViewById(R.id.editButton)
        private val removeButton: Button = itemView.findViewById(R.id.removeButton)

        /**
         * Chooses text, badge and button labels from the two flags. When a property is both
         * inhibited and overridden, the value shows "[INHIBITED] original", the badge reads
         * INHIBITED, and the buttons read Enable and Clear Override. When it is only overridden,
         * the row shows the current value with an OVERRIDE badge, Edit and Clear Override. When
         * neither flag is set, the row shows the current value with no badge, Edit and Inhibit.
         */
        fun bind(info: CustomPropertyInfo) {
            propertyKey.text = info.key

            // Show current value
            val textColor = ContextCompat.getColor(itemView.context, R.color.ellavex_text_primary)
            // When inhibited, the row shows originalValue, not currentValue, with a prefix. Both
            // branches use the same text color, so only the prefix and the badge mark the
            // difference.
            if (info.isInhibited) {
                // Show inhibited value (which is the original value)
                propertyValue.text = "[INHIBITED] ${info.originalValue}"
                propertyValue.setTextColor(textColor)
            } else {
                // Show normal value (either original or overridden)
                propertyValue.text = info.currentValue
                propertyValue.setTextColor(textColor)
            }

            // Show badge for override
            if (info.isOverridden && !info.isInhibited) {
                overrideBadge.visibility = View.VISIBLE
                overrideBadge.text = "OVERRIDE"
                overrideBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ellavex_accent))
                overrideBadge.setTextColor(ContextCompat.getColor(itemView.context, R.color.ellavex_info))
            } else if (info.isInhibited) {
                overrideBadge.visibility = View.VISIBLE
                overrideBadge.text = "INHIBITED"
                overrideBadge.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ellavex_info))
                overrideBadge.setTextColor(ContextCompat.getColor(itemView.context, android.R.color.white))
            } else {
                // The badge is hidden explicitly because holders are recycled; without this, a row
                // could keep a badge from the item it showed before.
                overrideBadge.visibility = View.GONE
            }

            // Update edit button text
            editButton.text = if (info.isInhibited) "Enable" else "Edit"

            // Update remove button text
            removeButton.text = if (info.isOverridden) "Clear Override" else "Inhibit"

            // Edit/Enable button
            editButton.setOnClickListener {
                // The listener is replaced on every bind and captures this bind's info, so a click
                // acts on the state from the last refresh.
                if (info.isInhibited) {
                    toggleInhibit(info.key, false)
                } else {
                    showEditDialog(info)
                }
            }

            // Remove/Inhibit button
            removeButton.setOnClickListener {
                // An override is cleared before inhibiting is offered, so an inhibited row that
                // also has an override clears the override first and keeps its inhibited state.
                if (info.isOverridden) {
                    clearOverride(info.key)
                } else {
                    toggleInhibit(info.key, true)
                }
            }
        }

        /**
         * The input starts with the current value. An empty or blank result is dropped with no
         * toast and no refresh, unlike the add dialog, which shows a toast.
         */
        private fun showEditDialog(info: CustomPropertyInfo) {
            val context = itemView.context
            val input = EditText(context).apply {
                setText(info.currentValue)
                hint = "Property value"
            }

            AlertDialog.Builder(context)
                .setTitle("Edit Property: ${info.key}")
                .setView(input)
                .setPositiveButton("Update") { _, _ ->
                    val newValue = input.text.toString().trim()
                    if (newValue.isNotEmpty()) {
                        setProperty(info.key, newValue)
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        /**
         * Makes the same bridge call as the fragment's add path and then runs onDataChanged, so
         * the new value and its OVERRIDE badge appear only after the bridge is re-read.
         */
        private fun setProperty(key: String, value: String) {
            val debugBridge = OfferwallSdk.getDebugBridge()
            debugBridge?.setCustomPropertyOverride(key, value)
            Toast.makeText(itemView.context, "Property updated: $key \u2192 $value", Toast.LENGTH_SHORT).show()
            onDataChanged()
        }

        /**
         * The refresh runs after the bridge call, so the row falls back to whatever current value
         * the bridge reports once the override is gone.
         */
        private fun clearOverride(key: String) {
            val debugBridge = OfferwallSdk.getDebugBridge()
            debugBridge?.setCustomPropertyOverride(key, null)  // Clear the override
            Toast.makeText(itemView.context, "Property override cleared: $key", Toast.LENGTH_SHORT).show()
            onDataChanged()
        }

        /**
         * A value of true comes from the Inhibit button and false from the Enable button; the list
         * is reloaded afterwards so the badge and button labels follow the bridge's new state.
         */
        private fun toggleInhibit(key: String, inhibit: Boolean) {
            val debugBridge = OfferwallSdk.getDebugBridge()
            debugBridge?.setCustomPropertyInhibited(key, inhibit)
            val message = if (inhibit) "Property inhibited: $key" else "Property enabled: $key"
            Toast.makeText(itemView.context, message, Toast.LENGTH_SHORT).show()
            onDataChanged()
        }
    }
}
