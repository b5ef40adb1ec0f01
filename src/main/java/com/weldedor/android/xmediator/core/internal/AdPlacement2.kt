/*
 * Holds server-side and client-side bid results as two separate lists.
 */
package com.weldedor.android.xmediator.core.internal

internal class AdPlacement2(
    val serverBidResults: List<ServerBidResult>,
    val clientBidResults: List<ClientBidResult>
)
