package com.drabenex.xmediator.core.utils.logging

/**
 * A logging category, the tag of each log line. Each network adds its own as an extension of the
 * companion: `val Category.Companion.ogury: Category get() = ...`, used as `Category.ogury`.
 */
data class Category(val name: String) {
    companion object
}
