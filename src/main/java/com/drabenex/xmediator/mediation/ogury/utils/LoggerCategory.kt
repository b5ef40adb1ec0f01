/*
 * Exposes one shared NW-OGURY logging category as an extension on Category's companion.
 */
package com.drabenex.xmediator.mediation.ogury.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-OGURY")

val Category.Companion.ogury: Category get() = logCategory
