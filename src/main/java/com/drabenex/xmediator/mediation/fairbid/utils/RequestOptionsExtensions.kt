/*
 * Builds FairBid RequestOptions, adding a floor_price custom parameter only when a price is given;
 * null leaves the defaults.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import com.fyber.fairbid.ads.RequestOptions

object RequestOptionsExtensions {
    fun withPriceFloor(price: String?): RequestOptions =
        RequestOptions().apply {
            price?.let {
                customParameters = mapOf("floor_price" to it)
            }
        }
}
