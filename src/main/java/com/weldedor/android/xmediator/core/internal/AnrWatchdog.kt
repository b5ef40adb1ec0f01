/*
 * Detects when this app's process is reported as not responding and hands the main thread's stack
 * trace, with its attribution, to the AnrSaver. checkForAnr reads the system's list of processes
 * in an error state and matches an entry by this process's uid. Between runs it keeps two pieces
 * of state: the last stack seen, used to skip repeats, and a flag that allows one save per
 * not-responding episode.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.Process
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

internal class AnrWatchdog(
    context: Application,
    private val errorAttributionService: ConsentRegistry,
    private val saveAnr: AnrSaver
) {
    private val appContext = context.applicationContext
    private val uid = Process.myUid()
    private var anrReported = false
    private var lastStackTrace: Array<StackTraceElement>? = null
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var pendingCheck: ScheduledFuture<*>? = null

    private val visibilityState: AppVisibilityState = AppVisibilityState()
    private val scope = CoroutineScope(Dispatchers.Main)

    private val checkTask = Runnable { checkForAnr() }


    private fun checkForAnr() {
        try {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null list, meaning no process is in error, falls to the else branch and re-arms
            // reporting.
            val anrProcess = activityManager.processesInErrorState
                ?.firstOrNull { it.uid == uid }

            if (anrProcess != null && anrProcess.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                val stackTrace = Looper.getMainLooper().thread.stackTrace
                val ec = errorAttributionService.attribute(stackTrace)
                // Returning here leaves both lastStackTrace and the flag unchanged, so a stack
                // that gets no attribution never reaches the saver.
                if (stackTrace.contentEquals(lastStackTrace) || ec == null) {
                    return
                }
                lastStackTrace = stackTrace

                // A changed stack during the same episode still updates lastStackTrace, but it is
                // not saved again until the flag is cleared.
                if (!anrReported) {
                    anrReported = true
                    saveAnr(ec, anrProcess.shortMsg, stackTrace)
                }
            } else {
                anrReported = false
            }
        } catch (e: Exception) {
        }
    }
}
