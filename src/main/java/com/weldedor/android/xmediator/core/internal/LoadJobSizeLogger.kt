/*
 * Lazily builds a log line with an entry id and its waiting-job count, or null.
 */
package com.weldedor.android.xmediator.core.internal

class LoadJobSizeLogger(private val key: BufferEvent.Entry, private val jobs: RetryBufferManager) : () -> String {
    override fun invoke() =
        "To send to load ${key.id}, job working size: ${jobs.waitingByKey[key.id]?.size}"
}
