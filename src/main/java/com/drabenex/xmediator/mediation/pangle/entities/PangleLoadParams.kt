package com.drabenex.xmediator.mediation.pangle.entities

/** The Pangle placement an adapter loads. */
data class PangleLoadParams(val placementId: String)
