// Stand-in for the Ogury SDK (com.ogury.*): the consent that a mediator passes on.
package com.ogury.cm

object OguryChoiceManagerExternal {
    /** The last consent set, and the framework it was given under. */
    @Volatile
    var consent: Pair<Boolean, String>? = null
        private set

    @JvmStatic
    fun setConsent(hasConsent: Boolean, framework: String) {
        consent = hasConsent to framework
    }
}
