/*
 * Checks that SQLiteEventQueue keeps events in its database until markSent removes them, and that
 * dequeue returns the highest priority first. Dequeue only reads: a second instance on the same
 * application still counts both rows.
 */
package com.example.offerwallsdk.resilience

import org.robolectric.RuntimeEnvironment
import com.example.offerwallsdk.OfferwallEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SQLiteEventQueueTest {

    /**
     * Events differ only in type and timestamp, and the type field of the stored JSON is what the
     * assertions read.
     */
    private fun event(type: String, at: Long) = OfferwallEvent(
        type, "tapjoy", "xifa-1", "app-1", "android", "US", "1.0", "0.1.0",
        "Pixel", "15", 1, at, mapOf("ad_space" to "main")
    )

    @Test
    fun queuedEventsSurviveUntilSentAndComeOutByPriority() = runBlocking {
        val queue = SQLiteEventQueue(RuntimeEnvironment.getApplication())
        queue.enqueue(event("offerwall_show", 1_000), EventPriority.NORMAL)
        // This uses the priority with the largest value, so the later reward comes out before the
        // earlier show.
        queue.enqueue(event("offerwall_reward", 2_000), EventPriority.entries.maxBy { it.value })

        val batch = queue.dequeue(10)
        assertEquals(listOf("offerwall_reward", "offerwall_show"), batch.map { it.eventJson.substringAfter("\"type\":\"").substringBefore('"') })
        // A new instance counts both rows, so dequeue deleted nothing.
        assertEquals(2, SQLiteEventQueue(RuntimeEnvironment.getApplication()).getSize())

        // markSent returns how many rows it removed.
        assertEquals(1, queue.markSent(listOf(batch.first().id)))
        assertEquals(listOf(batch.last().id), queue.dequeue(10).map { it.id })
    }
}
