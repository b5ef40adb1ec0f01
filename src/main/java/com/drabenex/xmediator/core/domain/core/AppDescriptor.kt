package com.drabenex.xmediator.core.domain.core

/** The app as the debugging suite shows it. */
data class AppDescriptor(val name: String, val bundleId: String, val version: String)
