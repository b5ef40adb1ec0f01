package com.weldedor.android.xmediator.core.internal

/** Where stats records are stored; [purge] keeps at most maxRecords, none older than olderThanMillis. */
internal interface StoredRecordsRepository {
    suspend fun purge(maxRecords: Int, olderThanMillis: Long)

    suspend fun load(): List<String>

    suspend fun save(records: List<String>)
}

/**
 * Stats records, kept [retentionDays] days and at most [maxRecords]. Records made before a
 * [repository] is attached wait in memory until [flushPending]; [loadPending] reads the stored ones.
 */
internal class StoredRecordsManager(val retentionDays: Int = 7, val maxRecords: Int = 500) {
    var repository: StoredRecordsRepository? = null
    private val pending = mutableListOf<String>()
    private val stored = mutableListOf<String>()

    val records: List<String> get() = synchronized(stored) { stored.toList() } + synchronized(pending) { pending.toList() }

    fun record(entry: String) {
        synchronized(pending) { pending += entry }
    }

    suspend fun loadPending() {
        val loaded = repository?.load() ?: return
        synchronized(stored) {
            stored.clear()
            stored += loaded
        }
    }

    suspend fun flushPending() {
        val repository = repository ?: return
        val batch = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (batch.isEmpty()) return
        try {
            repository.save(batch)
        } catch (e: Throwable) {
            synchronized(pending) { pending.addAll(0, batch) }
            throw e
        }
        synchronized(stored) { stored += batch }
    }
}
