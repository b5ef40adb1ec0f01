/*
 * Holds a bidder's id and name together with its BidSlot.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

internal class BidderSlotInfo(val bidderId: String, val bidderName: String, val bidSlot: BidSlot)
