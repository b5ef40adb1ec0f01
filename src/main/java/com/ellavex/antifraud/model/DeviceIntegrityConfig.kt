package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Device integrity configuration
 */
@JsonClass(generateAdapter = true)
data class DeviceIntegrityConfig(
    @Json(name = "block_rooted")
    val blockRooted: Boolean = true,
    @Json(name = "block_emulators")
    val blockEmulators: Boolean = true,
    @Json(name = "block_tampered")
    val blockTampered: Boolean = true,
    @Json(name = "allowed_install_sources")
    val allowedInstallSources: List<String> = listOf(
        "com.android.vending",
        "com.amazon.venezia",
        "com.sec.android.app.samsungapps"
    )
)
