/*
 * Settings with a required appId; the other strings default to empty or null.
 */
package com.example.offerwallsdk.model

data class DtBlock(
    val appId: String,
    val saltToken: String = "",
    val placementId: String = "",
    val disableAdvertisingId: Boolean? = null,
    val clientSecurityToken: String? = null,
)
