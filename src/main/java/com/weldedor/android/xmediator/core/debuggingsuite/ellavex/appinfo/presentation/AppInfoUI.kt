package com.weldedor.android.xmediator.core.debuggingsuite.ellavex.appinfo.presentation

import com.drabenex.xmediator.core.api.entities.ConsentInformation

/** What the debugging suite's app-info screen shows. */
data class AppInfoUI(
    val name: String,
    val sdkVersion: String,
    val bundleId: String,
    val version: String,
    val unityPackageManager: Boolean,
    val userId: String,
    val trackerId: String?,
    val adId: String,
    val consentInfo: ConsentInformation,
    val debugSetting: Boolean,
)
