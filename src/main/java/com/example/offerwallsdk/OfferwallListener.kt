package com.example.offerwallsdk

/**
 * Callback interface for Offerwall events
 */
interface OfferwallListener {
    /**
     * Called when the Offerwall SDK is successfully initialized
     */
    fun onInitialized()

    /**
     * Called when Offerwall SDK initialization fails
     */
    fun onInitializationFailed(message: String)

    /**
     * Called when the Offerwall is displayed to the user
     */
    fun onShow()

    /**
     * Called when the Offerwall is closed
     */
    fun onClose()

    /**
     * Called when Offerwall fails to show the content
     */
    fun onShowFailed(message: String)

    /**
     * Called when the user is rewarded
     */
    fun onRewarded(provider: String, currency: String, amount: Int) {}

    /**
     * Called when availability of content changes
     */
    fun onAvailabilityChanged(isAvailable: Boolean) {}
}
