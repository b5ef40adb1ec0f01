/*
 * Turns a flow of optional ad identifiers into app-info screen models. Each incoming value prompts
 * gathering of device, tracker, consent and app-descriptor data from GetAppInfo, and then exactly
 * one AppInfoUI is passed to the wrapped collector. Only the user id lookup switches dispatcher;
 * everything else runs in the caller's coroutine context.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.ellavex.report.domain.action

import com.drabenex.xmediator.core.domain.consent.ConsentInfoProvider
import com.drabenex.xmediator.core.domain.core.AppDescriptor
import com.drabenex.xmediator.core.domain.tracking.Tracker
import com.drabenex.xmediator.core.utils.DeviceUtils
import com.weldedor.android.xmediator.core.debuggingsuite.ellavex.appinfo.presentation.AppInfoUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sits between an upstream String? flow and a downstream AppInfoUI collector, enriching each ad id
 * before forwarding it.
 */
class GetAppInfoCollector(
    private val collector: FlowCollector<AppInfoUI>,
    private val info: GetAppInfo,
    private val appDescriptor: AppDescriptor,
) : FlowCollector<String?> {
    /**
     * A null value still produces a model, with a fixed placeholder in place of the ad id.
     */
    override suspend fun emit(value: String?) {
        val deviceUtils: DeviceUtils = info.deviceUtils
        val context = info.context
        // The device lookup runs on the IO dispatcher
        val userId = withContext(Dispatchers.IO) { deviceUtils.getUserId(context) }
        val tracker: Tracker = info.tracker
        // Unlike the user id, the tracker id is read on the caller's dispatcher.
        val trackerId = tracker.getTrackerId()
        val consentInfoProvider: ConsentInfoProvider = info.consentInfoProvider
        // This suspends until the downstream collector has handled the model, so upstream emission
        // waits on it.
        collector.emit(
            AppInfoUI(
                name = appDescriptor.name,
                sdkVersion = "1.153.0",
                bundleId = appDescriptor.bundleId,
                version = appDescriptor.version,
                unityPackageManager = info.unity.getUnityPackageManager(info.context),
                userId = userId,
                trackerId = trackerId,
                adId = value ?: "N/D",
                consentInfo = consentInfoProvider.getConsentInformation(),
                debugSetting = info.debugSetting(),
            ),
        )
    }
}
