/*
 * Keeps an ad cache filled by tracking each placement's state and priority in a repository. Cache
 * events (closed, filled, removed) and start each queue a job through launchLimited that adjusts
 * one placement, then runs fillPlacements. fillPlacements works out free concurrency, picks
 * placements tier by tier within the cache limits, marks them RUNNING and launches a fill for
 * each. When nothing is picked, it hands over a loaded ad instead. start replaces the repository,
 * so each job first copies the field into a local.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.internal.AdRepository.Item
import com.weldedor.android.xmediator.core.internal.AdRepository.Priority
import com.weldedor.android.xmediator.core.internal.AdRepository.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class AdFiller(
    adCacheType: AdCacheType,
    private val adCacheService: AdCacheService,
    private val adPlacementResolver: AdPlacementResolver,
    private val adPlacementProviderFactory: AdPlacementProviderFactory,
    private val uuidProvider: () -> String,
    coroutineDispatchers: CoroutineDispatchers,
    private val retryService: RetryService,
    private val semaphore: RequestLimiter,
) : AdFillerListener, AdCacheService.AdCacheListener {
    /**
     * Used only as the tag for log lines.
     */
    private val fillerName = "$adCacheType(filler)"
    /**
     * Built from the default config for the cache type. start replaces it with one built from the
     * supplied config.
     */
    private var repository: AdRepository =
        adPlacementProviderFactory.create(AdTypeConfig.forCacheType(adCacheType))
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope and every other fill
     * or event job.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.default)

    /**
     * Registration happens at construction, so cache events can arrive before start has seeded any
     * placements.
     */
    init {
        adCacheService.addListener(this)
    }

    override fun onAdClosed(placement: AdPlacement) {
        launchLimited {
            CacheLog.log(fillerName) { "close ad ${placement.id}" }
            // Pins one repository instance for the whole job, because start can reassign the field
            // while this coroutine is suspended.
            val repository = repository
            repository.states[placement.id]
                ?.also { item ->
                    if (item.state == State.WAITING) {
                        repository.states[item.id] =
                            item.copy(state = State.IDLE, priority = Priority.HIGH, updatedAt = repository.clock.now())
                    } else if (XMediatorToggles.adRepositoryResetRetryOnClose) { // change priority if toggle
                        if (
                            item.priority == Priority.NO_FILL ||
                            item.priority == Priority.FAILED
                        ) {
                            repository.states[item.id] =
                                item.copy(priority = Priority.HIGH, updatedAt = repository.clock.now())
                        }
                    }
                }
            fillPlacements()
        }
    }

    override fun onAdFilled(placement: AdPlacement) {
        launchLimited {
            CacheLog.log(fillerName) { "fill ad ${placement.id}" }
            val repository = repository
            repository.states[placement.id]
                .also { item ->
                    if (item != null && item.state == State.LAZY) {
                        repository.states[item.id] =
                            item.copy(state = State.IDLE, priority = Priority.HIGH, updatedAt = repository.clock.now())
                    }
                }
            fillPlacements()
        }
    }

    override fun onAdRemoved(removed: RemovedAd) {
        launchLimited {
            val repository = repository
            repository.states[removed.id]
                ?.also { item ->
                    if (item.state == State.IDLE && item.priority > Priority.NO_FILL) {
                        // In a persistent cache, a persistent item goes to WAITING with its
                        // priority kept until onAdClosed releases it. Any other item is requeued
                        // as IDLE HIGH for immediate refill.
                        if (repository.cacheType is AdCacheType.Persistent && item.persistent) {
                            repository.states[item.id] =
                                item.copy(state = State.WAITING, updatedAt = repository.clock.now())
                        } else {
                            repository.states[item.id] =
                                item.copy(state = State.IDLE, priority = Priority.HIGH, updatedAt = repository.clock.now())
                        }
                    }
                }
            fillPlacements()
        }
    }

    override fun start(adTypeConfig: AdTypeConfig) {
        CacheLog.log(fillerName) { "start filler with $adTypeConfig" }
        // The repository is swapped before the job launches, so the job and later events see the
        // new one.
        repository = adPlacementProviderFactory.create(adTypeConfig)
        launchLimited {
            val repository = repository
            // compareAndSet seeds each repository instance at most once, even when start jobs
            // race. fillPlacements still runs either way.
            if (repository.started.compareAndSet(false, true)) {
                repository.config.lazyPlacements
                    .forEachIndexed { index, placement ->
                        val updatedAt = repository.clock.now() + index
                        // singleLoad and persistent are honoured only while the toggle is on;
                        // otherwise both are false.
                        val useEnableFlag = XMediatorToggles.adRepositorySingleLoadEnabled
                        repository.states[placement.id] =
                            Item(
                                placement.id,
                                state = State.LAZY,
                                priority = Priority.HIGH,
                                singleLoad = useEnableFlag && placement.singleLoad,
                                persistent = useEnableFlag && placement.persistent,
                                updatedAt = updatedAt,
                            )
                    }
                repository.config.idlePlacements
                    .forEachIndexed { index, placement ->
                        val updatedAt = repository.clock.now() + index
                        val useEnableFlag = XMediatorToggles.adRepositorySingleLoadEnabled
                        repository.states[placement.id] =
                            Item(
                                placement.id,
                                state = State.IDLE,
                                priority = Priority.HIGH,
                                singleLoad = useEnableFlag && placement.singleLoad,
                                persistent = useEnableFlag && placement.persistent,
                                updatedAt = updatedAt,
                            )
                    }
            }
            fillPlacements()
        }
    }

    private suspend fun notifyLoaded() {
        // A null result means no ad is ready, and nothing is handed over.
        repository.takeLoaded()
            ?.also { loaded ->
                CacheLog.log(fillerName, LoadedAdMessage(loaded))
                // Handling runs as a separate coroutine in the scope rather than inside the
                // calling limited block.
                scope.launch { handleLoaded(loaded) }
            }
    }

    // Marks the next placements to load as running and launches them; when none is picked, hands over a loaded ad.
    private suspend fun fillPlacements() {
        retryService.reset()
        val idsToFill =
            repository
                .takeIf { it.started.get() }
                ?.let { provider ->
                    val capacity = provider.config.concurrency.capacity - provider.states.values.count { it.state == State.RUNNING }
                    val placements = provider.placementRepository.resolve()
                    // No new loads start once the resolved placements reach highLimit or no slot
                    // is free.
                    if (capacity > 0 && placements.size < provider.config.cacheLimits.highLimit) {
                        val priority = provider.currentPriority()
                        // HIGH is always tried first, whatever the current priority.
                        var items: List<Item>? = provider.pick(Priority.HIGH, placements)
                        if (items == null) {
                            items =
                                (if (Priority.NORMAL >= priority && placements.size < provider.config.cacheLimits.normalLimit) {
                                    provider.pick(Priority.NORMAL, placements)
                                }
                                else null)
                                    ?.let { provider.refine(it, placements) }
                            if (items == null) {
                                items =
                                    (if (Priority.NO_FILL > priority && placements.size < provider.config.cacheLimits.normalLimit) {
                                        provider.pick(Priority.NO_FILL, placements)
                                    }
                                    else null)
                                        ?: if (Priority.FAILED > priority) provider.pick(Priority.FAILED, placements) else null
                                // Picks from the retry tiers are dropped while the backoff still
                                // has time remaining.
                                items = items?.takeIf { provider.backoff.remaining() == 0L }
                            }
                        }
                        // take(capacity) caps the launches. Items are marked RUNNING before
                        // launch, so a concurrent fillPlacements counts them against capacity.
                        items
                            ?.take(capacity)
                            ?.onEach { provider.states[it.id] = it.copy(state = State.RUNNING, updatedAt = provider.clock.now()) }
                            ?.also {
                                val snapshot = PlacementSnapshot(provider, placements)
                                XMediatorLogger.info(Category.adCache, PlacementLogMessage(provider, snapshot))
                            }
                            ?.map { it.id }
                    } else {
                        null
                    }
                }
        // idsToFill is null when not started, when there is no room, or when no tier yields items;
        // only then is a loaded ad handed over.
        if (idsToFill != null) {
            idsToFill.forEach { id ->
                scope.launch { fillPlacement(id) }
            }
        } else {
            notifyLoaded()
        }
    }

    private fun launchLimited(block: suspend () -> Unit) {
        scope.launch {
            // Every event and start job goes through the shared limiter, which bounds how many run
            // at once.
            semaphore.runLimited("", block)
        }
    }
}
