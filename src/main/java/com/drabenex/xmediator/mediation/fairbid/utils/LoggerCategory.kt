/*
 * Creates the FairBid and FairBid postbid log categories once, so every access through
 * Category.fairBid or Category.fairBidPostbid returns the same instance.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val fairBidCategory = Category("NW-FAIRBID")
private val fairBidPostbidCategory = Category("NW-FAIRBID-POSTBID")

val Category.Companion.fairBid: Category get() = fairBidCategory

val Category.Companion.fairBidPostbid: Category get() = fairBidPostbidCategory
