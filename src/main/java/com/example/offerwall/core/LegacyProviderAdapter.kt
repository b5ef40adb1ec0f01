/*
 * Bridges a provider built on the adapter API's OfferwallProviderImpl into the SDK's
 * InternalOfferwallProvider contract, so the SDK can drive it like its own providers. Control
 * flows inward: each lifecycle and query member forwards straight to the wrapped provider, and the
 * adapter keeps no state beyond that reference. Data flows through two private converters:
 * initialize and initializeAsync first turn the SDK's OfferwallConfig into a ProviderConfig and
 * wrap the SDK's OfferwallListener in a ProviderListener. The provider's callbacks then travel
 * back outward through that wrapper to the original listener. Initialized and showing state
 * therefore live entirely in the wrapped provider.
 */
package com.example.offerwall.core

import android.app.Activity
import android.content.Context
import com.example.offerwall.adapter.api.OfferwallProviderImpl
import com.example.offerwall.adapter.api.ProviderConfig
import com.example.offerwall.adapter.api.ProviderListener
import com.example.offerwallsdk.OfferwallListener
import com.example.offerwallsdk.OfferwallSdk
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Adapter that wraps new OfferwallProviderImpl to implement legacy InternalOfferwallProvider interface.
 */
class LegacyProviderAdapter(
    private val newProvider: OfferwallProviderImpl
) : InternalOfferwallProvider {

    /**
     * Builds a fresh config copy and listener wrapper on every call, so each initialization hands
     * the provider new objects; the advertising ID is read from OfferwallSdk at this moment, so a
     * later change is only picked up by the next initialize.
     */
    override fun initialize(context: Context, config: OfferwallConfig, listener: OfferwallListener) {
        val providerConfig = config.toProviderConfig()
        val providerListener = listener.toProviderListener()
        newProvider.initialize(context, providerConfig, providerListener)
    }

    /**
     * This method is not part of the legacy interface, so callers need a LegacyProviderAdapter
     * reference to reach it. It must run in a coroutine, uses the same conversions as initialize,
     * and returns whatever Boolean the wrapped provider's initializeAsync reports.
     */
    suspend fun initializeAsync(context: Context, config: OfferwallConfig, listener: OfferwallListener): Boolean {
        val providerConfig = config.toProviderConfig()
        val providerListener = listener.toProviderListener()
        return newProvider.initializeAsync(context, providerConfig, providerListener)
    }

    /**
     * Show, close and the resume and pause hooks pass the Activity straight through; any check on
     * whether the provider is ready happens inside the wrapped provider, not here.
     */
    override fun show(activity: Activity) {
        newProvider.show(activity)
    }

    override fun close() {
        newProvider.close()
    }

    override fun onResume(activity: Activity) {
        newProvider.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        newProvider.onPause(activity)
    }

    /**
     * These getters call the wrapped provider on every read rather than caching, so they follow
     * its current state.
     */
    override val isInitialized: Boolean get() = newProvider.isInitialized()

    override val isShowing: Boolean get() = newProvider.isShowing()

    override fun hasAvailableContent(): Boolean = newProvider.hasAvailableContent()

    /**
     * Read from the wrapped provider on each access, not from the adapter that created it.
     */
    override val providerName: String
        get() = newProvider.getProviderName()

    /**
     * Convert legacy OfferwallConfig to new ProviderConfig.
     */
    private fun OfferwallConfig.toProviderConfig(): ProviderConfig {
        // credentials carries the privacy values under the keys the providers read (Tapjoy's
        // consent flags). The advertising ID is the one the SDK holds, null until resolved or set.
        return ProviderConfig(
            provider = this.provider,
            placement = this.placement,
            xifa = this.xifa,
            publisherUserId = this.publisherUserId,
            userId = this.userId,
            advertisingId = OfferwallSdk.getAdvertisingId(),
            credentials = mapOf(
                "tcf_consent_string" to this.tcfConsentString,
                "us_privacy_string" to this.usPrivacyString,
                "subject_to_gdpr" to this.subjectToGdpr
            ),
            // Convert nullable blocks
            tapjoy = this.tapjoy?.let {
                // Each provider block is copied field by field into the adapter API's type of the
                // same shape; a null block in the SDK config stays null rather than becoming an
                // empty block.
                com.example.offerwall.adapter.api.TapjoyBlock(
                    sdkKey = it.sdkKey,
                    placementId = it.placementId,
                    testMode = it.testMode,
                    testPlacementId = it.testPlacementId,
                    serviceUrl = it.serviceUrl,
                    placementServiceUrl = it.placementServiceUrl,
                    redirectDomain = it.redirectDomain,
                    disableOfferwallGateway = it.disableOfferwallGateway,
                    fallbackServiceUrls = it.fallbackServiceUrls
                )
            },
            playtime = this.playtime?.let {
                com.example.offerwall.adapter.api.PlaytimeBlock(
                    sdkHash = it.sdkHash,
                    uaNetwork = it.uaNetwork,
                    uaChannel = it.uaChannel,
                    placement = it.placement
                )
            },
            dt = this.dt?.let {
                com.example.offerwall.adapter.api.DtBlock(
                    appId = it.appId,
                    saltToken = it.saltToken,
                    placementId = it.placementId,
                    disableAdvertisingId = it.disableAdvertisingId,
                    clientSecurityToken = it.clientSecurityToken
                )
            },
            ayet = this.ayet?.let {
                com.example.offerwall.adapter.api.AyetBlock(
                    appKey = it.appKey,
                    offerwallId = it.offerwallId
                )
            },
            xsolla = this.xsolla?.let {
                com.example.offerwall.adapter.api.XsollaBlock(
                    baseUrl = it.baseUrl,
                    placementId = it.placementId,
                    displayMode = it.displayMode,
                    deeplinkReturnUrl = it.deeplinkReturnUrl,
                    trackingParams = it.trackingParams
                )
            },
            tyrads = this.tyrads?.let {
                // Every field is copied as is; nothing at this layer validates the values or fills
                // in defaults.
                com.example.offerwall.adapter.api.TyradsBlock(
                    apiKey = it.apiKey,
                    apiSecret = it.apiSecret,
                    encKey = it.encKey,
                    mediaSource = it.mediaSource,
                    userSegments = it.userSegments,
                    languageCode = it.languageCode
                )
            },
            norroVia = this.norroVia?.let {
                com.example.offerwall.adapter.api.NorroViaBlock(
                    apiKey = it.apiKey,
                    adUnitId = it.adUnitId,
                    title = it.title,
                    affSub1 = it.affSub1,
                    affSub2 = it.affSub2,
                    affSub3 = it.affSub3,
                    affSub4 = it.affSub4,
                    affSub5 = it.affSub5
                )
            }
        )
    }

    /**
     * Convert legacy OfferwallListener to new ProviderListener.
     */
    private fun OfferwallListener.toProviderListener(): ProviderListener {
        // Returns a new anonymous object on each call, and every callback forwards its arguments
        // unchanged to the receiver listener. The labeled this is needed because inside the object
        // a plain this would refer to the ProviderListener itself.
        return object : ProviderListener {
            override fun onInitialized() {
                this@toProviderListener.onInitialized()
            }

            override fun onInitializationFailed(reason: String) {
                this@toProviderListener.onInitializationFailed(reason)
            }

            override fun onShow() {
                this@toProviderListener.onShow()
            }

            override fun onShowFailed(reason: String) {
                this@toProviderListener.onShowFailed(reason)
            }

            override fun onClose() {
                this@toProviderListener.onClose()
            }

            override fun onAvailabilityChanged(available: Boolean) {
                this@toProviderListener.onAvailabilityChanged(available)
            }

            /**
             * Provider, currency name and amount pass through untouched, so no range check on
             * amount happens at this layer.
             */
            override fun onRewarded(provider: String, currencyName: String, amount: Int) {
                this@toProviderListener.onRewarded(provider, currencyName, amount)
            }
        }
    }
}
