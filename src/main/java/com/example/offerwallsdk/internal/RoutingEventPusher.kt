/*
 * Sends each event to exactly one of two pushers, choosing the antifraud pusher when any of
 * several markers on the event says it is antifraud and the default pusher otherwise.
 */
package com.example.offerwallsdk.internal

import com.example.offerwallsdk.OfferwallEvent
import com.example.offerwallsdk.OfferwallEventPusher

/**
 * Routes antifraud events to a dedicated pusher while leaving other events with the default pusher.
 */
internal class RoutingEventPusher(
    private val defaultPusher: OfferwallEventPusher,
    private val antifraudPusher: OfferwallEventPusher
) : OfferwallEventPusher {

    override fun push(event: OfferwallEvent) {
        if (isAntifraudEvent(event)) {
            antifraudPusher.push(event)
        } else {
            defaultPusher.push(event)
        }
    }

    /**
     * Checks four markers in turn: type prefix, provider, a String "provider" data entry, then a
     * String "source" data entry; the first match wins. Only the prefix check is case-sensitive,
     * so provider "antifraud" matches but type "Antifraud_click" does not. Data values that are
     * not Strings are ignored.
     */
    private fun isAntifraudEvent(event: OfferwallEvent): Boolean {
        if (event.type.startsWith("antifraud_")) {
            return true
        }
        if (event.provider.equals("ANTIFRAUD", ignoreCase = true)) {
            return true
        }
        val dataProvider = (event.data["provider"] as? String)
        if (dataProvider?.equals("ANTIFRAUD", ignoreCase = true) == true) {
            return true
        }
        val source = event.data["source"] as? String
        if (source?.equals("antifraud", ignoreCase = true) == true) {
            return true
        }
        return false
    }
}
