package com.drabenex.xmediator.core.domain.banner

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Whether the app is in the foreground: [a] emits true while one of its activities is started, false
 * once none is. Until [register] is called with the application it counts as visible.
 */
class AppVisibilityState {
    fun a(): Flow<Boolean> = visible

    companion object {
        private val visible = MutableStateFlow(true)
        private var started = 0
        private var registered = false

        @Synchronized
        fun register(application: Application) {
            if (registered) return
            registered = true
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) = changeStarted(+1)
                override fun onActivityStopped(activity: Activity) = changeStarted(-1)
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }

        @Synchronized
        private fun changeStarted(by: Int) {
            started = (started + by).coerceAtLeast(0)
            visible.value = started > 0
        }
    }
}
