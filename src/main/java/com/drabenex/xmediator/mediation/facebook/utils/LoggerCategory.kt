/*
 * Gives the Facebook adapter code its log category, read as Category.facebook.
 */
package com.drabenex.xmediator.mediation.facebook.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-FACEBOOK")

val Category.Companion.facebook: Category get() = logCategory
