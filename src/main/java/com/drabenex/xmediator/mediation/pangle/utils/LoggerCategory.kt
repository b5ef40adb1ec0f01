/*
 * Creates the NW-PANGLE and NW-PANGLE-BIDDING log categories once and exposes them as
 * Category.pangle and Category.pangleBidding.
 */
package com.drabenex.xmediator.mediation.pangle.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-PANGLE")
private val biddingCategory = Category("NW-PANGLE-BIDDING")

val Category.Companion.pangle: Category get() = logCategory

val Category.Companion.pangleBidding: Category get() = biddingCategory
