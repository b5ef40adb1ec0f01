package com.example.offerwallsdk

/**
 * Event pusher interface for offerwall events
 */
interface OfferwallEventPusher {
    /**
     * Push an event
     */
    fun push(event: OfferwallEvent)
}
