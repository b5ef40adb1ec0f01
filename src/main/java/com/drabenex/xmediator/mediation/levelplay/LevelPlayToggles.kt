/*
 * Holds process-wide adapter switches, several of which LevelPlayInitializer reads. The defaults
 * apply until readFrom copies values from the init parameters, and the private setters leave
 * readFrom as the only writer.
 */
package com.drabenex.xmediator.mediation.levelplay

internal object LevelPlayToggles {
    var useNewBannerAPI = true
        private set
    var enableIntegrationTestSuite = false
        private set
    var enableDebugLogs = false
        private set
    var useNewInterstitialAPI = false
        private set
    var reloadFullscreenEnabled = true
        private set
    var trackNetworkState = true
        private set

    fun readFrom(initParams: LevelPlayInitParams) {
        enableIntegrationTestSuite = initParams.enableIntegrationTestSuite
        // Stored inverted: autoReloadFullscreenDisabled set to true gives reloadFullscreenEnabled
        // false.
        reloadFullscreenEnabled = initParams.autoReloadFullscreenDisabled.not()
        useNewBannerAPI = initParams.useNewBannerAPI
        useNewInterstitialAPI = initParams.useNewInterstitialAPI
        enableDebugLogs = initParams.enableDebugLogs
        trackNetworkState = initParams.trackNetworkState
    }
}
