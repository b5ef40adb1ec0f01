/*
 * Gives the core's initialisation code its log category, read as Category.init.
 */
package com.drabenex.xmediator.core.domain.initialization.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("INIT")

val Category.Companion.init: Category get() = logCategory
