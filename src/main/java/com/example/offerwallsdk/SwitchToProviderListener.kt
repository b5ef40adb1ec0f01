/*
 * Relays initialization results to a per-call listener and to OfferwallSdk.listener, posting each
 * delivery through OfferwallSdk.postToMain. The global listener is read when the posted block
 * runs, not when this object is built. When both are the same instance it is notified once;
 * otherwise the local one goes first, then the global one, and either may be null. Show,
 * show-failure and close callbacks are dropped.
 */
package com.example.offerwallsdk

class SwitchToProviderListener internal constructor(
        private val localListener: OfferwallListener?
    ) : OfferwallListener {
        override fun onInitialized() {
            OfferwallSdk.postToMain {
                val global = OfferwallSdk.listener
                if (localListener === global) {
                    global?.onInitialized()
                } else {
                    localListener?.onInitialized()
                    global?.onInitialized()
                }
            }
        }

        override fun onInitializationFailed(message: String) {
            OfferwallSdk.postToMain {
                val global = OfferwallSdk.listener
                if (localListener === global) {
                    global?.onInitializationFailed(message)
                } else {
                    localListener?.onInitializationFailed(message)
                    global?.onInitializationFailed(message)
                }
            }
        }

        override fun onShow() {
            // Ignore per-provider callbacks while switching.
        }

        override fun onShowFailed(message: String) {
            // Ignore per-provider callbacks while switching.
        }

        override fun onClose() {
            // Ignore per-provider callbacks while switching.
        }
    }
