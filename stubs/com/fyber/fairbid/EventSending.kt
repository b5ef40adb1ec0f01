// Stand-in for the FairBid SDK's event reporting (com.fyber.fairbid): the response handler that a
// request's answer goes through, the queuing event sender, its logger and stream reading; and the
// screenshot types the ad image reporter names. Only what the project's copies of SDK classes call.
package com.fyber.fairbid

import android.util.Log
import java.io.InputStream
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/** Turns a server answer into a result: [handle] processes the body, then a 2xx status goes to onResponse, others to onError. */
abstract class ResponseHandler {
    protected abstract fun process(statusCode: Int, contentType: String?, inputStream: InputStream): Any

    protected abstract fun onResponse(statusCode: Int, response: Any?): Boolean

    protected abstract fun onError(statusCode: Int, response: Any?, errorMessage: String?)

    fun handle(statusCode: Int, contentType: String?, inputStream: InputStream): Boolean {
        val response = process(statusCode, contentType, inputStream)
        if (statusCode in 200..299) return onResponse(statusCode, response)
        onError(statusCode, response, "HTTP $statusCode")
        return false
    }
}

/** Sends events through [transport]; until [canSendImmediately] is raised, events sent with enqueue wait in [eventQueue]. */
class QueuingEventSender(private val transport: (Event) -> Unit) {
    class Event(val id: Int)

    class QueuedEvent(val event: Event)

    val eventQueue: Queue<QueuedEvent> = ConcurrentLinkedQueue()
    val canSendImmediately = AtomicBoolean(false)

    fun sendEvent(queuedEvent: QueuedEvent, enqueue: Boolean) {
        if (enqueue && !canSendImmediately.get()) eventQueue.add(queuedEvent) else transport(queuedEvent.event)
    }
}

open class EventLogger(private val tag: String = "FairBidEvents") {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }
}

object StreamUtils {
    @JvmStatic
    fun readString(inputStream: InputStream): String = inputStream.bufferedReader().use { it.readText() }
}

enum class ScreenshotFormat { JPEG, PNG }

enum class ScreenshotTrigger { ON_SHOW, ON_CLICK }

/** One show of an ad in a placement. */
class PlacementShow
