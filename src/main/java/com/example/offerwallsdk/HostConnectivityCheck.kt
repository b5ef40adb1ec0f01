/*
 * Records the result of checking one host: whether it resolved, whether it was reachable, and an
 * optional error message.
 */
package com.example.offerwallsdk

data class HostConnectivityCheck(
    val host: String,
    val resolved: Boolean,
    val reachable: Boolean,
    val errorMessage: String?
)
