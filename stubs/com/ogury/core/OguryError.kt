// Stand-in for the Ogury SDK (com.ogury.*): an error the SDK reports to an ad's listener.
package com.ogury.core

class OguryError(val errorCode: Int, val message: String?) {
    override fun toString() = "OguryError($errorCode, $message)"

    companion object {
        const val SDK_NOT_STARTED = 2000
        const val INVALID_AD_UNIT = 2001
        const val NO_AD_LOADED = 2002
        const val SCREEN_BUSY = 2003
    }
}
