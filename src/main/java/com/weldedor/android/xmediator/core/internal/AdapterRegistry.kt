/*
 * Holds two lazily built request pipelines: an AdRequestContext, exposed as adProvider, and an
 * XMediatorAdBuffer, exposed as adInstance. Neither is built until its property is first read.
 * Each pipeline gets its own AppVisibilityState, RetryService, buffered request channel and
 * RetryBufferManager. The two pipelines share only the dispatchers, the application and the static
 * factories. Only the buffer receives the instance cache service factory.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import kotlinx.coroutines.channels.Channel

internal class AdapterRegistry(
    internal val coroutineDispatchers: CoroutineDispatchers,
    internal val application: Application,
    internal val adInstanceCacheServiceFactory: AdInstanceCacheServiceFactory,
) {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build a single
     * context.
     */
    private val adProviderLazy = lazy {
        val retryService = RetryService(AppVisibilityState(), coroutineDispatchers)
        // The same channel goes to the context and to its RetryBufferManager, so both work on one
        // request queue.
        val channel = Channel<XMediatorAdRequest>(Channel.BUFFERED)

        AdRequestContext(
            coroutineDispatchers = coroutineDispatchers,
            application = application,
            retryService = retryService,
            bidFactory = BidFactory,
            waterfallResponseFactory = ResolveWaterfallFactory,
            xMediatorAdRequestChannel = channel,
            retryBufferManager = RetryBufferManager(retryService, channel, coroutineDispatchers),
            adBufferLoadResultNotifierFactory = AdBufferLoadResultNotifierFactory,
        )
    }

    internal val adProvider by adProviderLazy

    /**
     * Builds a separate retry service and channel rather than reusing those of adProvider, so the
     * two pipelines' queues stay independent.
     */
    private val adInstanceLazy = lazy {
        val appVisibilityState = AppVisibilityState()
        val retryService = RetryService(appVisibilityState, coroutineDispatchers)
        val channel: Channel<XMediatorAdRequest> = Channel(Channel.BUFFERED)
        val retryBufferManager = RetryBufferManager(retryService, channel, coroutineDispatchers)

        XMediatorAdBuffer(
            coroutineDispatchers = coroutineDispatchers,
            application = application,
            retryService = retryService,
            bidFactory = BidFactory,
            waterfallResponseFactory = ResolveWaterfallFactory,
            xMediatorAdRequestChannel = channel,
            retryBufferManager = retryBufferManager,
            adBufferLoadResultNotifierFactory = AdBufferLoadResultNotifierFactory,
            adInstanceCacheServiceFactory = adInstanceCacheServiceFactory,
        )
    }

    internal val adInstance by adInstanceLazy
}
