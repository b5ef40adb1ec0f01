/*
 * Reports either a resolved OfferwallConfig or an error message.
 */
package com.example.offerwallsdk.internal

import com.example.offerwallsdk.model.OfferwallConfig

internal interface Callback {
    fun onSuccess(config: OfferwallConfig)
    fun onError(message: String)
}
