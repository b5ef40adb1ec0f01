/*
 * Value class with three required strings; the advertising-ID flag and the client security token
 * may be null.
 */
package com.example.offerwall.adapter.api

data class DtBlock(
    val appId: String,
    val saltToken: String,
    val placementId: String,
    val disableAdvertisingId: Boolean?,
    val clientSecurityToken: String?,
)
