package com.example.offerwall.debug

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.example.offerwall.debug.databinding.DebugPillViewBinding
import com.example.offerwall.debug.ui.DebugPanelActivity
import java.util.WeakHashMap

/**
 * Entry point of the debug module. OfferwallSdk reaches it by reflection through INSTANCE:
 * initialize, setEnabled, show, registerGesture and unregisterGesture.
 */
object DebugPanel {

    @Volatile private var collector: DebugDataCollector? = null

    /** The pill attached to each host activity; weak keys so no activity is held. */
    private val pills = WeakHashMap<Activity, View>()

    val dataCollector: DebugDataCollector?
        @JvmName("dataCollectorOrNull") get() = collector

    fun getDataCollector(): DebugDataCollector? = collector

    fun initialize(dataCollector: DebugDataCollector) {
        collector = dataCollector
    }

    /**
     * The SDK keeps the enabled state itself and calls registerGesture only while enabled; turning
     * the panel off takes the pill from every activity that has one, not only the SDK's last one.
     */
    fun setEnabled(enabled: Boolean) {
        if (!enabled) synchronized(pills) { pills.keys.toList() }.forEach(::unregisterGesture)
    }

    fun show(activity: Activity) {
        activity.startActivity(Intent(activity, DebugPanelActivity::class.java))
    }

    /**
     * Adds the debug pill over the host activity's content; a tap opens the panel. Does nothing
     * when the activity already has its pill. The SDK may call from a background thread, so views
     * are touched on the activity's UI thread.
     */
    fun registerGesture(activity: Activity) {
        activity.runOnUiThread {
            if (synchronized(pills) { pills.containsKey(activity) }) return@runOnUiThread
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            val binding = DebugPillViewBinding.inflate(activity.layoutInflater)
            binding.root.setOnClickListener { show(activity) }
            content.addView(
                binding.root,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL
                )
            )
            synchronized(pills) { pills[activity] = binding.root }
        }
    }

    fun unregisterGesture(activity: Activity) {
        val pill = synchronized(pills) { pills.remove(activity) } ?: return
        activity.runOnUiThread { (pill.parent as? ViewGroup)?.removeView(pill) }
    }
}
