package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-LEVELPLAY")

/**
 * Every access returns the same shared "NW-LEVELPLAY" category instance.
 */
val Category.Companion.levelPlay: Category get() = logCategory

internal val debugCategory: Category get() = logCategory
