/*
 * Shows the last config response, config request, segment name and config source that the debug
 * collector recorded, with buttons that copy either JSON text. refreshData reads those collector
 * fields and fills the four text views; it runs once in onViewCreated, again in onResume, and on
 * each DATA_UPDATED local broadcast received between onResume and onPause. JSON is only trimmed
 * here, not re-indented as on the cache screen.
 */
package com.example.offerwall.debug.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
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

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R

class ConfigFragment : Fragment() {

    private lateinit var configJson: TextView
    private lateinit var requestJson: TextView
    private lateinit var segmentName: TextView
    private lateinit var configSource: TextView

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configJson = view.findViewById(R.id.configJson)
        requestJson = view.findViewById(R.id.requestJson)
        segmentName = view.findViewById(R.id.segmentName)
        configSource = view.findViewById(R.id.configSource)

        // Copies whatever the view currently shows, so a placeholder message such as the
        // not-initialized text is copied too.
        view.findViewById<Button>(R.id.copyConfigButton).setOnClickListener {
            copyToClipboard("Config Response", configJson.text.toString())
        }

        view.findViewById<Button>(R.id.copyRequestButton).setOnClickListener {
            copyToClipboard("Config Request", requestJson.text.toString())
        }

        refreshData()
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(updateReceiver, IntentFilter("com.example.offerwall.debug.DATA_UPDATED"))
        // Refreshing here catches changes made while paused, since the receiver is unregistered
        // during that time.
        refreshData()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(updateReceiver)
    }

    private fun refreshData() {
        val collector = DebugPanel.getDataCollector()

        if (collector != null) {
            val configJsonStr = collector.lastConfigJson
            if (configJsonStr != null) {
                configJson.text = formatJson(configJsonStr)
            } else {
                configJson.text = "No config response received yet"
            }

            val requestJsonStr = collector.lastRequestJson
            if (requestJsonStr != null) {
                requestJson.text = formatJson(requestJsonStr)
            } else {
                requestJson.text = "No config request sent yet"
            }

            // A null segment name shows the default label rather than an empty view.
            segmentName.text = collector.lastSegmentName ?: "Default (no specific segment)"

            val source = collector.lastConfigSource
            if (source != null) {
                // The source is shown upper-cased and hidden entirely when null.
                configSource.text = source.uppercase()
                configSource.visibility = View.VISIBLE
            } else {
                configSource.visibility = View.GONE
            }
        } else {
            // In this branch segmentName is not assigned, so it keeps whatever text it had before.
            configJson.text = "Debug collector not initialized"
            requestJson.text = "Debug collector not initialized"
            configSource.visibility = View.GONE
        }
    }

    private fun formatJson(json: String): String {
        // Only trims surrounding whitespace; no pretty-printing
        return json.trim()
    }

    private fun copyToClipboard(label: String, text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        // The toast reuses the label, for example "Config Response copied to clipboard".
        Toast.makeText(requireContext(), "$label copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}
