/*
 * Immutable debug event record holding identity, time, type, provider, a free-form payload map and
 * a severity level.
 */
package com.example.offerwall.debug

/**
 * 调试事件模型。
 */
data class DebugEvent(
    val id: Long,
    val timestamp: Long,
    val type: String,
    val provider: String,
    val payload: Map<String, Any?>,
    val level: EventLevel = EventLevel.INFO
) {
    /**
     * Enum comparison follows declaration order, so DEBUG ranks lowest and ERROR highest.
     */
    enum class EventLevel {
        DEBUG, INFO, WARNING, ERROR
    }
}
