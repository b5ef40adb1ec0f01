package com.drabenex.xmediator.mediation.ironsource.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-IRONSOURCE")

/**
 * Every access returns the same shared "NW-IRONSOURCE" category instance.
 */
val Category.Companion.ironSource: Category get() = logCategory
