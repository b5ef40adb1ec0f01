/*
 * Parses the server reply to start event 2000 into a JSON object and decides from its
 * "init_timestamp" whether the start succeeded. A valid timestamp goes to the subclass's
 * onInitTimestamp. After that, the shared QueuingEventSender sends its next queued event or sets
 * its immediate-send flag. A missing timestamp or an error calls reportStartEventFailure, which
 * must be assigned before any response arrives.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream

abstract class StartEventResponseHandler(
    private val eventSender: QueuingEventSender,
    private val logger: EventLogger,
) : ResponseHandler() {

    @Throws(IOException::class, JSONException::class)
    public override fun process(
        statusCode: Int,
        contentType: String?,
        inputStream: InputStream
    ): Any {
        // An empty body becomes "{}", so onResponse always gets an object and treats it as a
        // missing timestamp instead of failing to parse.
        return JSONObject(StreamUtils.readString(inputStream).takeIf { it.isNotEmpty() } ?: "{}")
    }

    @Throws(JSONException::class)
    public override fun onResponse(
        statusCode: Int,
        response: Any?
    ): Boolean {
        val jsonResponse = (response as JSONObject?)

        logger.info("StartEventResponseHandler - Event 2000 reported successfully - Status code: $statusCode")

        // -1 marks an absent timestamp: a null response and a missing key both yield -1, which
        // sends control to the failure branch.
        val timestamp: Long = jsonResponse?.optLong("init_timestamp", -1) ?: -1

        return if (timestamp != -1L) {
            logger.info("[StartEventResponseHandler] - The start event got a valid timestamp from the server -> $timestamp")

            onInitTimestamp(timestamp)

            // Send the next queued event; with an empty queue, raise the sender's flag instead
            val queuedEvent = eventSender.eventQueue.poll()
            if (queuedEvent != null) {
                Logger.debug("[QueuingEventSender] The event ${queuedEvent.event.id} will now be sent")
                eventSender.sendEvent(queuedEvent, false)
            } else {
                // compareAndSet leaves the flag unchanged if it is already true.
                eventSender.canSendImmediately.compareAndSet(false, true)
            }

            true
        } else {
            logger.info(
                "[StartEventResponseHandler] - The start event didn't get a valid timestamp from the server -> \n" +
                        jsonResponse?.toString(2)
            )

            reportStartEventFailure(statusCode, "Missing \"init_timestamp\" key on the response")

            false
        }
    }

    public override fun onError(
        statusCode: Int,
        response: Any?,
        errorMessage: String?
    ) {
        val jsonResponse = response as JSONObject?
        reportStartEventFailure(statusCode, errorMessage)

        var message = "[StartEventResponseHandler] Error (status code: $statusCode) while sending event 2000:\nError message: $errorMessage"

        try {
            // If toString(2) throws JSONException, the logged message keeps only the status code
            // and error text.
            message += "\nError feedback from server:\n${jsonResponse?.toString(2)}"
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        logger.error(message)
    }

    abstract fun onInitTimestamp(timestamp: Long)

    /**
     * Because this is lateinit, calling onResponse without a timestamp or onError before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var reportStartEventFailure: (statusCode: Int, errorMessage: String?) -> Unit
}
