package com.drabenex.xmediator.mediation.helium

/** Chartboost Mediation (Helium); only its mode is here. */
class XMediatorHeliumMediationNetwork {
    companion object {
        /** In hybrid mode the postbid banner forwards the load id of its auction. */
        @Volatile
        var hybridMode: Boolean = false
    }
}
