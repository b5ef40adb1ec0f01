/*
 * Handles a load failure by detaching the loadable's listener and then destroying it.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class LoadableErrorHandler(
    private val loadable: Loadable,
    private val controller: AdapterLoadController,
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        loadable.loadListener = null

        // With the toggle on, the loadable is destroyed right away on the calling thread.
        // Otherwise the destroy task is posted to the main thread.
        if (XMediatorToggles.ioDispatcherNetworkEnabled(controller.featureToggles)) {
            XMediatorLogger.debug(AdLoadLogging.category, LoadableDestroyMessage(controller))
            loadable.destroy()

        } else {
            controller.runOnMainThread(DestroyLoadableTask(loadable))
        }
    }
}
