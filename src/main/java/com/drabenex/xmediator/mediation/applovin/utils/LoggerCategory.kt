/*
 * Gives the AppLovin adapter code its log category, read as Category.max.
 */
package com.drabenex.xmediator.mediation.applovin.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-MAX")

val Category.Companion.max: Category get() = logCategory
