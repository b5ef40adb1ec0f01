package com.example.offerwall.debug

/**
 * Data class representing SDK dependency status
 */
data class DependencyInfo(
    val providerName: String,
    val sdkName: String,
    val adapterClass: String,
    val adapterStatus: DependencyStatus,
    val requiredClass: String?,
    val sdkStatus: DependencyStatus,
    val version: String? = null,
    val errorMessage: String? = null,
    val isService: Boolean = false
)
