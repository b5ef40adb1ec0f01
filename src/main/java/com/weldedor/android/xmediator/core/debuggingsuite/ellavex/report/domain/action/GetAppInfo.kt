package com.weldedor.android.xmediator.core.debuggingsuite.ellavex.report.domain.action

import android.content.Context
import android.content.pm.ApplicationInfo
import com.drabenex.xmediator.core.domain.consent.ConsentInfoProvider
import com.drabenex.xmediator.core.domain.tracking.Tracker
import com.drabenex.xmediator.core.utils.DeviceUtils

/** Where the app-info screen reads its fields from. */
class GetAppInfo(
    val deviceUtils: DeviceUtils,
    val context: Context,
    val tracker: Tracker,
    val consentInfoProvider: ConsentInfoProvider,
    val unity: UnityInfo = UnityInfo(),
) {
    /** Whether the app is a debug build. */
    fun debugSetting(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

/** Whether the app runs on the Unity player (the SDK came through Unity's package manager). */
class UnityInfo {
    fun getUnityPackageManager(context: Context): Boolean =
        runCatching { Class.forName("com.unity3d.player.UnityPlayer", false, context.classLoader) }.isSuccess
}
