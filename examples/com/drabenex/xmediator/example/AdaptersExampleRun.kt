package com.drabenex.xmediator.example

import android.app.Activity
import android.os.Looper
import com.weldedor.android.xmediator.core.api.ConsentUtils
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs [AdaptersExample] for every network under Robolectric: `mvn -B test -Dtest=AdaptersExampleRun`.
 * Not a test: it prints what each adapter tells the core.
 */
@RunWith(RobolectricTestRunner::class)
class AdaptersExampleRun {
    @Test
    fun run() {
        val example = newAdaptersExample()
        runBlocking {
            example.ogury()
            example.facebook()
            example.fairBid()
            example.fairBidPostbid()
            example.fyberBanner()
            example.levelPlay()
            example.appLovin()
            example.maxPreloadedAd()
            example.heliumBanner()
            example.pangle()
        }
    }
}

/** An example host on a started activity, with the core's start done (ConsentUtils gets the app). */
fun newAdaptersExample(): AdaptersExample {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ConsentUtils.context = activity.application
    return AdaptersExample(activity) { shadowOf(Looper.getMainLooper()).idle() }
}
