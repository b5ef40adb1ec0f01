package com.drabenex.xmediator.core.domain.mediation.errors

/** Why a network could not be initialised, or an adapter could not be created or loaded. */
sealed class AdapterLoadError {
    object InvalidConfiguration : AdapterLoadError() {
        override fun toString() = "InvalidConfiguration"
    }

    object ReInitialization : AdapterLoadError() {
        override fun toString() = "ReInitialization"
    }

    object Initialization : AdapterLoadError() {
        override fun toString() = "Initialization"
    }

    object Unexpected : AdapterLoadError() {
        override fun toString() = "Unexpected"
    }

    /** The network refused or failed the request: its own code, a short reason and a message, each if known. */
    data class RequestFailed(
        val errorCode: Int? = null,
        val reason: String? = null,
        val message: String? = null
    ) : AdapterLoadError()
}
