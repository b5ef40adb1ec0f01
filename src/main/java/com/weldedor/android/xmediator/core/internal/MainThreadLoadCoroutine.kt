/*
 * Starts a load with the options' custom properties, wrapping the request's listener in a
 * dispatcher tied to a main-looper Handler.
 */
package com.weldedor.android.xmediator.core.internal

import android.os.Handler
import android.os.Looper

class MainThreadLoadCoroutine(private val loader: AdLoader, private val request: ResolutionInfo, private val options: WaterfallManager) {
    suspend fun run() {
        loader.load(request, options, MainThreadDispatcher(request.config.listener, Handler(Looper.getMainLooper())), options.customProperties)
    }
}
