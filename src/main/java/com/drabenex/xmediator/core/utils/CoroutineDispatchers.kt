package com.drabenex.xmediator.core.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the core runs its work on; a test may hand in others. */
open class CoroutineDispatchers(val IO: CoroutineDispatcher = Dispatchers.IO)
