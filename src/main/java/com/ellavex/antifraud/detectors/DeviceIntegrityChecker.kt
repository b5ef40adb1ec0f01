/*
 * Builds a DeviceIntegrityResult from separate checks: root markers, emulator markers in Build
 * fields, the app's signing certificates against an expected SHA-256, and the installer package.
 * Each detector returns the names of the methods that fired, and a flag is set when its list is
 * non-empty. The signature check stays off until setExpectedSignature receives a non-blank hash.
 * The fingerprint, certificate and install-source lookups turn exceptions into "", an empty list
 * or null.
 */
package com.ellavex.antifraud.detectors

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.ellavex.antifraud.model.DeviceIntegrityResult
import java.io.File
import java.security.MessageDigest

/**
 * Device integrity checks: root, emulator, signature tampering and install source.
 *
 * check() can run on the UI thread, so it only looks at Build fields, file existence and the
 * PackageManager; it starts no process.
 */
class DeviceIntegrityChecker(private val context: Context) {

    companion object {
        private const val TAG = "DeviceIntegrityChecker"
        /**
         * A path counts as root just by existing; nothing is opened or run.
         */
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
        )
        private val ROOT_PACKAGES = listOf(
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su", "com.thirdparty.superuser"
        )
        /**
         * Matched as substrings of the lowercased field, so a fingerprint containing "generic"
         * matches.
         */
        private val EMULATOR_MARKERS = listOf("generic", "goldfish", "ranchu", "sdk_gphone", "emulator", "genymotion", "vbox86")
    }

    /**
     * Volatile so that a hash set on one thread is seen by check() on another; null turns tamper
     * detection off.
     */
    @Volatile
    private var expectedSignature: String? = null

    fun setExpectedSignature(signatureSha256: String) {
        // Colons, surrounding spaces and case are dropped, so "AB:CD" becomes "abcd" to match
        // sha256Hex; a blank value turns the check off.
        expectedSignature = normalizeHex(signatureSha256).takeIf { it.isNotEmpty() }
    }

    fun check(allowedSources: List<String>): DeviceIntegrityResult {
        val rootMethods = detectRoot()
        val emulatorMethods = detectEmulator()
        val installSource = resolveInstallSource()
        // An empty allow-list accepts any source, even a null one; a non-empty list rejects a null
        // source.
        return DeviceIntegrityResult(
            fingerprint = getDeviceFingerprint(),
            isRooted = rootMethods.isNotEmpty(),
            isEmulator = emulatorMethods.isNotEmpty(),
            isAppTampered = isTampered(),
            installSource = installSource,
            isInstallSourceAllowed = allowedSources.isEmpty() || installSource in allowedSources,
            rootDetectionMethods = rootMethods,
            emulatorDetectionMethods = emulatorMethods
        ).also { Log.d(TAG, "Integrity: rooted=${it.isRooted} emulator=${it.isEmulator} tampered=${it.isAppTampered}") }
    }

    /**
     * SHA-256 of "ANDROID_ID:packageName" as lowercase hex, the same formula as the offerwall's
     * device fingerprint; "" when either part is missing.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceFingerprint(): String {
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val packageName = context.packageName
            if (androidId.isNullOrBlank() || packageName.isNullOrBlank()) return ""
            sha256Hex("$androidId:$packageName".toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
            ""
        }
    }

    private fun detectRoot(): List<String> = buildList {
        // Each check adds at most one name, however many paths or packages match.
        if (SU_PATHS.any { File(it).exists() }) add("su_binary")
        if (Build.TAGS?.contains("test-keys") == true) add("test_keys")
        if (ROOT_PACKAGES.any { isPackageInstalled(it) }) add("root_management_app")
    }

    private fun detectEmulator(): List<String> = buildList {
        fun matches(value: String?) = value != null && EMULATOR_MARKERS.any { value.lowercase().contains(it) }
        if (matches(Build.FINGERPRINT)) add("fingerprint")
        if (matches(Build.MODEL) || Build.MODEL?.contains("Android SDK built for") == true) add("model")
        if (matches(Build.HARDWARE)) add("hardware")
        if (matches(Build.PRODUCT)) add("product")
        if (matches(Build.MANUFACTURER)) add("manufacturer")
    }

    private fun isTampered(): Boolean {
        val expected = expectedSignature ?: return false
        // The app counts as untampered if any one certificate's hash matches the expected one.
        val actual = signingCertificates().map { sha256Hex(it.toByteArray()) }
        return expected !in actual
    }

    @Suppress("DEPRECATION")
    private fun signingCertificates(): List<Signature> = try {
        val pm = context.packageManager
        // From API 28: all signers when there are several, otherwise the certificate history,
        // which includes rotated keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            when {
                info == null -> emptyList()
                info.hasMultipleSigners() -> info.apkContentsSigners.toList()
                else -> info.signingCertificateHistory.toList()
            }
        } else {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.toList().orEmpty()
        }
    } catch (_: Exception) {
        // With no certificates and an expected hash set, isTampered returns true.
        emptyList()
    }

    private fun resolveInstallSource(): String? = try {
        val pm = context.packageManager
        // From API 30 the installing package is used, falling back to the one that started the
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = pm.getInstallSourceInfo(context.packageName)
            info.installingPackageName ?: info.initiatingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Only NameNotFoundException means not installed; any other exception propagates out of
     * check().
     */
    private fun isPackageInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    private fun normalizeHex(value: String) = value.replace(":", "").trim().lowercase()

    /**
     * Each byte becomes two lowercase hex digits, 64 characters in all; a negative byte such as -1
     * prints as ff.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
