// Stand-in for the Moloco SDK's clock (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal): the system time.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

object Clock {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
