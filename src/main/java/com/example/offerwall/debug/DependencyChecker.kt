/*
 * Uses reflection to report whether each provider's adapter class and third-party SDK class are on
 * the classpath, plus optional service classes. checkAllDependencies walks the provider table
 * through checkDependency and the service table through checkServiceDependency, turning each entry
 * into a DependencyInfo. Both check paths load classes with Class.forName and may read a version
 * from a static method or a static field. Failures are logged and recorded as MISSING or UNKNOWN
 * statuses instead of being thrown. isProviderSdkAvailable is a lighter boolean check for one
 * provider after mapping aliases to a table key.
 */
package com.example.offerwall.debug

import android.util.Log

/**
 * Utility class to check for SDK dependencies and their availability
 */
object DependencyChecker {
    
    private const val TAG = "DependencyChecker"
    
    /**
     * Check all provider dependencies and return their status
     */
    fun checkAllDependencies(): List<DependencyInfo> {
        // mapOf keeps insertion order, so providers come first in table order and services follow;
        // with six providers and one service the list has seven entries.
        return KNOWN_DEPENDENCIES.map { (providerName, dependency) ->
            checkDependency(providerName, dependency)
        } + KNOWN_SERVICES.map { (serviceName, service) ->
            checkServiceDependency(serviceName, service)
        }
    }
    
    /**
     * Check a single dependency
     */
    private fun checkDependency(providerName: String, dependency: Dependency): DependencyInfo {
        // Check if adapter class exists
        val adapterStatus = try {
            // Only whether the class can be found matters here; the loaded Class is discarded.
            Class.forName(dependency.adapterClass)
            DependencyStatus.OK
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "$providerName adapter not found: ${e.message}")
            DependencyStatus.MISSING
        } catch (e: Exception) {
            Log.e(TAG, "Error checking $providerName adapter", e)
            // Any other Exception is recorded as UNKNOWN rather than MISSING.
            DependencyStatus.UNKNOWN
        }
        
        // Check if SDK class exists (if required)
        val (sdkStatus, version, errorMessage) = if (dependency.requiredClass == null) {
            // A provider with no required class counts as having its SDK, with no version, as the
            // WebView-based entry does.
            Triple(DependencyStatus.OK, null, null)
        } else {
            try {
                Class.forName(dependency.requiredClass)
                
                // Try to get version if available
                var version: String? = null
                // Both the class and the method name are needed; the method is looked up with no
                // parameters and invoked with a null receiver, so it must be static.
                if (dependency.versionClass != null && dependency.versionMethod != null) {
                    try {
                        val versionClass = Class.forName(dependency.versionClass)
                        val method = versionClass.getMethod(dependency.versionMethod)
                        // A non-String return value becomes null rather than failing.
                        version = method.invoke(null) as? String
                    } catch (e: Exception) {
                        // Version not available, but SDK exists
                        Log.d(TAG, "Could not retrieve version for $providerName: ${e.message}")
                    }
                }
                
                // A failed version lookup leaves the status OK, because the SDK class itself was
                // found.
                Triple(DependencyStatus.OK, version, null)
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "$providerName SDK not found: ${e.message}")
                Triple(DependencyStatus.MISSING, null, "SDK not in classpath")
            } catch (e: Exception) {
                Log.e(TAG, "Error checking $providerName SDK dependency", e)
                Triple(DependencyStatus.UNKNOWN, null, e.message)
            }
        }
        
        // Adapter and SDK statuses are independent, so an entry can show its adapter as OK while
        // its SDK is MISSING.
        return DependencyInfo(
            providerName = providerName,
            sdkName = dependency.sdkName,
            adapterClass = dependency.adapterClass,
            adapterStatus = adapterStatus,
            requiredClass = dependency.requiredClass,
            sdkStatus = sdkStatus,
            version = version,
            errorMessage = errorMessage
        )
    }
    
    /**
     * Quick check if SDK is available by provider name
     */
    fun isProviderSdkAvailable(providerName: String): Boolean {
        val normalizedName = normalizeProviderName(providerName)
        // Unknown provider names give false rather than throwing.
        val dependency = KNOWN_DEPENDENCIES[normalizedName] ?: return false
        
        // If no SDK required, return true
        if (dependency.requiredClass == null) return true
        
        return try {
            Class.forName(dependency.requiredClass)
            true
        } catch (e: ClassNotFoundException) {
            // Only ClassNotFoundException is caught here, so other exceptions reach the caller.
            false
        }
    }
    
    /**
     * Lowercasing and stripping dashes and underscores map an input such as "D_T" to "dt" and then
     * to its table key. Names that match no alias are returned unchanged, so a canonical key
     * containing a space still finds its entry.
     */
    private fun normalizeProviderName(name: String): String = when (name.lowercase().replace("-", "").replace("_", "")) {
            "tapjoy" -> "Tapjoy"
            "dt", "fairbid", "digitalturbine" -> "Digital Turbine"
            "ayet", "ayetstudios" -> "Ayet"
            "playtime", "adjoe" -> "Playtime"
            "xsolla" -> "Xsolla"
            "tyrads" -> "Tyrads"
            else -> name
        }
    
    /**
     * Check a service dependency (optional features like Antifraud)
     */
    private fun checkServiceDependency(serviceName: String, service: ServiceDependency): DependencyInfo {
        // A missing service is logged at debug level, not as a warning, because services are
        // optional.
        val (status, version, errorMessage) = try {
            val serviceClass = Class.forName(service.requiredClass)
            
            // Try to get version from the companion's const field if field is specified
            var version: String? = null
            if (service.versionField != null) {
                try {
                    // A const val of a Kotlin companion object compiles to a static field of the
                    // class itself, hence get(null).
                    val versionField = serviceClass.getDeclaredField(service.versionField)
                    // getDeclaredField searches only this class, not its superclasses; making the
                    // field accessible lets a private field be read.
                    versionField.isAccessible = true
                    version = versionField.get(null) as? String
                } catch (e: Exception) {
                    // Version not available
                    Log.d(TAG, "Could not retrieve version for $serviceName: ${e.message}")
                }
            }
            
            // The explicit String? casts make both branches produce the same Triple type, so the
            // destructured version and errorMessage are nullable Strings.
            Triple(DependencyStatus.OK, version, null as String?)
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "$serviceName not found (optional): ${e.message}")
            Triple(DependencyStatus.MISSING, null as String?, "Not included (optional)")
        } catch (e: Exception) {
            Log.e(TAG, "Error checking $serviceName", e)
            Triple(DependencyStatus.UNKNOWN, null as String?, e.message)
        }
        
        // Services have no adapter, so the adapter fields are filled with fixed values, and
        // isService marks the record so it can be told apart from provider records.
        return DependencyInfo(
            providerName = serviceName,
            sdkName = service.serviceName,
            adapterClass = "N/A",
            adapterStatus = DependencyStatus.OK, // Services don't have adapters
            requiredClass = service.requiredClass,
            sdkStatus = status,
            version = version,
            errorMessage = errorMessage,
            isService = true
        )
    }
    
    // Service configuration
    private data class ServiceDependency(
        val serviceName: String,
        val requiredClass: String,
        val versionField: String?
    )
    
    // Dependency configuration
    private data class Dependency(
        val sdkName: String,
        val adapterClass: String,
        val requiredClass: String?,
        val versionClass: String?,
        val versionMethod: String?
    )
    
    /**
     * Keys are the canonical provider names that normalizeProviderName produces; a null
     * requiredClass means no SDK is needed, and a version is read only when both versionClass and
     * versionMethod are set.
     */
    private val KNOWN_DEPENDENCIES = mapOf(
        "Tapjoy" to Dependency(
            sdkName = "Tapjoy Android SDK",
            adapterClass = "com.example.offerwall.adapter.tapjoy.TapjoyAdapter",
            requiredClass = "com.tapjoy.Tapjoy",
            versionClass = "com.tapjoy.Tapjoy",
            versionMethod = "getVersion"
        ),
        "Digital Turbine" to Dependency(
            sdkName = "FairBid SDK",
            adapterClass = "com.example.offerwall.adapter.dt.DtAdapter",
            requiredClass = "com.fyber.FairBid",
            versionClass = "com.fyber.FairBid",
            versionMethod = "getVersion"
        ),
        "Ayet" to Dependency(
            sdkName = "Ayet Publisher SDK (JAR)",
            adapterClass = "com.example.offerwall.adapter.ayet.AyetAdapter",
            requiredClass = "com.ayetstudios.publishersdk.AyetSdk",
            versionClass = null,
            versionMethod = null
        ),
        "Playtime" to Dependency(
            sdkName = "Adjoe Playtime SDK",
            adapterClass = "com.example.offerwall.adapter.playtime.PlaytimeAdapter",
            requiredClass = "io.adjoe.sdk.Playtime",
            versionClass = "io.adjoe.sdk.Playtime",
            versionMethod = "getVersion"
        ),
        "Xsolla" to Dependency(
            sdkName = "N/A (WebView-based)",
            adapterClass = "com.example.offerwall.adapter.xsolla.XsollaAdapter",
            requiredClass = null, // No SDK dependency
            versionClass = null,
            versionMethod = null
        ),
        "Tyrads" to Dependency(
            sdkName = "Tyrads Android SDK",
            adapterClass = "com.example.offerwall.adapter.tyrads.TyradsAdapter",
            requiredClass = "com.tyrads.sdk.Tyrads",
            versionClass = null,
            versionMethod = null
        )
    )
    
    /**
     * The map key becomes providerName in the report, and serviceName is shown as sdkName;
     * versionField names a static String field on requiredClass.
     */
    private val KNOWN_SERVICES = mapOf(
        "Ellavex Antifraud" to ServiceDependency(
            serviceName = "Anti-Fraud Protection",
            requiredClass = "com.ellavex.antifraud.EllavexAntifraud",
            versionField = "VERSION"
        )
    )
}
