// Stand-in for the Ogury SDK (com.ogury.*): start and the child-privacy setting.
package com.ogury.sdk

import android.content.Context

object Ogury {
    /** The configuration of the last start; ads load only once the SDK has started. */
    @Volatile
    var configuration: OguryConfiguration? = null
        private set

    /** 0 no tag, 1 not child directed, 2 child directed; null until set. */
    @Volatile
    var childPrivacy: Int? = null
        private set

    @JvmStatic
    fun start(configuration: OguryConfiguration) {
        this.configuration = configuration
    }

    @JvmStatic
    fun applyChildPrivacy(treatment: Int) {
        require(treatment in 0..2) { "unknown child privacy treatment $treatment" }
        childPrivacy = treatment
    }
}

class OguryConfiguration private constructor(val context: Context, val assetKey: String) {
    class Builder(private val context: Context, private val assetKey: String) {
        fun build() = OguryConfiguration(context.applicationContext ?: context, assetKey)
    }
}
