/*
 * Contract for sending a TrackAntifraudRequest, with delivery failures signalled as IOException.
 */
package com.ellavex.antifraud.tracking

import com.ellavex.antifraud.model.TrackAntifraudRequest
import java.io.IOException

interface TrackAntifraudRequestPusher {
    @Throws(IOException::class)
    fun push(request: TrackAntifraudRequest)
}
