package com.drabenex.xmediator.core.domain.tracking

/** The attribution tracker the app uses, by its id for this install (null when none). */
interface Tracker {
    fun getTrackerId(): String?
}
