package com.drabenex.xmediator.core.utils

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class WrapCallbackTest {
    @Test
    fun `the first resume wins and a callback that fires twice changes nothing`() = runBlocking {
        var second: SafeContinuation<String>? = null
        val result = wrapCallback<String>(EmptyCoroutineContext) { continuation ->
            continuation.resume("first")
            second = continuation
        }
        second!!.resume("second")
        assertEquals("first", result)
        assertEquals("later", EmptyCoroutineContext.wrapCallback<String> { Thread { it.resume("later") }.start() })
    }
}
