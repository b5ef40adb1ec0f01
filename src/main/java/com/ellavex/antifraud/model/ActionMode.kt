package com.ellavex.antifraud.model

/**
 * Action mode for handling invalid traffic
 */
enum class ActionMode {
    BUFFER,
    
    BLOCK,
    
    GHOST;
    
    companion object {
        /**
         * Case-insensitive lookup; unknown values fall back to BUFFER
         */
        fun fromString(value: String): ActionMode {
            // Kotlin's uppercase() ignores the device locale, so "block" matches BLOCK everywhere;
            // empty input gives BUFFER.
            return when (value.uppercase()) {
                "BUFFER" -> BUFFER
                "BLOCK" -> BLOCK
                "GHOST" -> GHOST
                else -> BUFFER
            }
        }
    }
}
