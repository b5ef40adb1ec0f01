package com.weldedor.android.xmediator.core.api

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentUtilsTest {
    @Test
    fun `reads vendor consent from the IAB strings a CMP stored, null where there are none`() {
        val app = RuntimeEnvironment.getApplication()
        ConsentUtils.context = app
        val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        prefs.edit().clear().commit()
        assertEquals(listOf(null, null, null), listOf(ConsentUtils.hasAcConsent(35), ConsentUtils.hasTcConsent(2), ConsentUtils.getTcString()))
        prefs.edit().putString("IABTCF_AddtlConsent", "2~1.35.41~dv.9.21").putString("IABTCF_VendorConsents", "0101")
            .putString("IABTCF_TCString", "CP-tc").commit()
        assertEquals(listOf(true, false, false), listOf(35, 9, 3).map { ConsentUtils.hasAcConsent(it) })
        assertEquals(listOf(true, false, false), listOf(2, 3, 10).map { ConsentUtils.hasTcConsent(it) })
        assertEquals("CP-tc", ConsentUtils.getTcString())
    }
}
