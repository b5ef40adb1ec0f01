/*
 * Gives the Chartboost adapter code its log category, read as Category.chartboost.
 */
package com.drabenex.xmediator.mediation.chartboost.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-CHARTBOOST")

val Category.Companion.chartboost: Category get() = logCategory
