package com.drabenex.xmediator.core.domain.mediation.errors

/** Why a loaded ad could not be shown. */
sealed class AdapterShowError {
    /** The network's own error code and name, each if known. */
    data class ShowFailed(
        val adapterCode: Int? = null,
        val errorName: String? = null
    ) : AdapterShowError()
}
