/*
 * Adapts the Tapjoy SDK to the offerwall provider interface. initialize (or its suspending wrapper
 * initializeAsync) checks the config, builds connect flags and an ordered, deduplicated list of
 * endpoints, then connects to one endpoint at a time under one timeout until one succeeds or none
 * remain. A successful connect creates the placement and requests content. show either displays
 * ready content or sets pendingShow and requests content, and the placement listener callbacks
 * finish or fail that show. SDK callbacks post their work to a main-looper handler, and they share
 * currentState, pendingShow and contentAvailable. initialize must run before show, onResume and
 * onPause do anything, and close returns the provider to NOT_INITIALIZED.
 */
package com.example.offerwall.adapter.tapjoy

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.util.Log
import com.example.offerwall.adapter.api.OfferwallProviderImpl
import com.example.offerwall.adapter.api.ProviderConfig
import com.example.offerwall.adapter.api.ProviderListener
import com.example.offerwall.adapter.api.TapjoyBlock
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJEarnedCurrencyListener
import com.tapjoy.TJError
import com.tapjoy.TJGetCurrencyBalanceListener
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.Tapjoy
import java.net.InetAddress
import java.net.URI
import java.util.Hashtable
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Implementación del Proveedor de Tapjoy con soporte para modo de prueba.
 */
class TapjoyProvider : OfferwallProviderImpl {
    
    companion object {
        private const val TAG = "TapjoyProvider"
        private const val DEFAULT_TEST_PLACEMENT = "test_placement"
        private const val DEFAULT_PLACEMENT = "default_placement"
        /**
         * One deadline for the whole connect phase. scheduleTimeout sets it once in initialize,
         * and it is not restarted when tryNextEndpoint moves to another endpoint, so every
         * endpoint attempt shares these 30 seconds.
         */
        private const val CONNECTION_TIMEOUT_MS = 30000L // 30 segundos
        private const val CREDENTIAL_VALIDATION_TIMEOUT_MS = 15000L

        /**
         * Built-in endpoints that prepareEndpointCandidates adds last, in this order, after any
         * configured or derived ones. They already carry a scheme and a trailing slash, so their
         * serviceUrl matches the normalized keys used for deduplication.
         */
        private val DEFAULT_ENDPOINTS = listOf(
            EndpointCandidate(
                serviceUrl = "https://gateway.offerwall.unity3d.com/",
                placementServiceUrl = "https://gateway.offerwall.unity3d.com/placements/",
                redirectDomain = "gateway.offerwall.unity3d.com"
            ),
            EndpointCandidate(
                serviceUrl = "https://gateway.tapjoy.com/",
                placementServiceUrl = "https://gateway.tapjoy.com/placements/",
                redirectDomain = "gateway.tapjoy.com"
            ),
            EndpointCandidate(
                serviceUrl = "https://ws.tapjoyads.com/",
                placementServiceUrl = "https://ws.tapjoyads.com/placements/",
                redirectDomain = "ws.tapjoyads.com"
            )
        )
    }

    /**
     * One connection target. When placementServiceUrl is null, attemptTapjoyConnect derives it
     * with buildPlacementUrl. When redirectDomain is null, the redirect flag is left out of that
     * attempt.
     */
    private data class EndpointCandidate(
        val serviceUrl: String,
        val placementServiceUrl: String?,
        val redirectDomain: String?
    )
    
    /**
     * Set only in onConnectSuccess. While it is null, show reports a generic failure, isShowing
     * returns false and requestPlacementContent without a target does nothing.
     */
    private var placement: TJPlacement? = null
    /**
     * Resolved once per initialize from the test or production placement id, and used by
     * onConnectSuccess to fetch the placement.
     */
    private var placementName: String = ""
    private var listener: ProviderListener? = null
    private var applicationContext: Context? = null
    private var handler: Handler? = null
    /**
     * Guards most entry points. attemptTapjoyConnect runs only while INITIALIZING, show, onResume
     * and onPause act only when INITIALIZED, and onConnectSuccess accepts INITIALIZING or ERROR.
     */
    private var currentState = InitializationState.NOT_INITIALIZED
    /**
     * True while a show request waits for content. The placement callbacks either show the content
     * and clear it, or clear it and report onShowFailed.
     */
    private var pendingShow = false
    private var tapjoyConfig: TapjoyBlock? = null
    /**
     * The pending timeout task, kept so that cancelTimeout and scheduleTimeout can remove it from
     * the handler.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * Last availability value pushed to the listener. setContentAvailable compares against it so
     * the listener is notified only on a change.
     */
    @Volatile private var contentAvailable: Boolean = false
    /**
     * One-shot callback: completeCredentialValidation hands it the first placement request outcome
     * and clears it.
     */
    @Volatile private var credentialValidationCallback: ((Boolean) -> Unit)? = null
    
    override val supportsOfflineMode: Boolean = false
    
    // Estados posibles del proveedor
    private enum class InitializationState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        ERROR
    }
    /**
     * Flags shared by every connect attempt. initialize assigns them before attemptTapjoyConnect
     * first reads this lateinit field. Each attempt works on a copy, so endpoint-specific entries
     * never stay in this table.
     */
    private lateinit var baseConnectFlags: Hashtable<String, Any>
    /**
     * Ordered, duplicate-free connect targets. prepareEndpointCandidates rebuilds them on each
     * initialize, and currentEndpointIndex walks them front to back.
     */
    private val endpointCandidates = mutableListOf<EndpointCandidate>()
    /**
     * Index of the endpoint now in use. initialize resets it to 0 and only tryNextEndpoint
     * advances it.
     */
    private var currentEndpointIndex = 0

    /**
     * Filters out repeated values: show and several callbacks call this with false many times, but
     * the listener hears onAvailabilityChanged(false) only when the value actually moves from true
     * to false.
     */
    private fun setContentAvailable(available: Boolean) {
        if (contentAvailable == available) return
        contentAvailable = available
        listener?.onAvailabilityChanged(available)
    }

    /**
     * Clears the field before invoking the callback, so a later success or failure callback finds
     * null and does nothing. An exception thrown by the callback is logged and not passed back
     * into the SDK listener that triggered it.
     */
    private fun completeCredentialValidation(result: Boolean) {
        credentialValidationCallback?.let { callback ->
            credentialValidationCallback = null
            try {
                callback.invoke(result)
            } catch (error: Exception) {
                Log.w(TAG, "Error delivering credential validation result", error)
            }
        }
    }

    /**
     * Inicializa el SDK de Tapjoy según el modo configurado (prueba o producción).
     * En modo prueba, usa debugEnabled y el placement de prueba correspondiente.
     */
    override fun initialize(
        context: Context,
        config: ProviderConfig,
        listener: ProviderListener
    ) {
        // The listener is stored before validation. If the config is missing, the method returns
        // with currentState, the handler and the endpoint list unchanged.
        this.listener = listener

        val tapjoy = config.tapjoy
        if (tapjoy == null) {
            listener.onInitializationFailed("Configuración de Tapjoy no encontrada")
            Log.e(TAG, "Tapjoy config missing in ProviderConfig")
            return
        }

        this.tapjoyConfig = tapjoy
        applicationContext = context.applicationContext
        // Resets the state of each attempt before any SDK call, so a repeated initialize starts
        // again at endpoint 0, with no pending show, no tracked balance and availability false.
        currentState = InitializationState.INITIALIZING
        // All SDK callbacks post their work through this main-looper handler, so the state changes
        // and listener notifications in those posted blocks run on the main thread.
        handler = Handler(Looper.getMainLooper())
        pendingShow = false
        currentEndpointIndex = 0
        timeoutRunnable = null
        lastReportedCurrencyBalance = null
        lastReportedCurrencyName = null
        setContentAvailable(false)

        // First call into the SDK. A missing SDK shows up here as NoClassDefFoundError or
        // ClassNotFoundException and aborts initialization. Any other exception is only logged,
        // and initialization continues without the earned-currency listener.
        try {
            Tapjoy.setEarnedCurrencyListener(earnedCurrencyListener)
        } catch (error: NoClassDefFoundError) {
            Log.e(TAG, "Tapjoy SDK not found in classpath. Provider cannot be initialized.", error)
            handleInitializationError("Tapjoy SDK dependencies are missing. Please include the SDK in your build configuration.")
            return
        } catch (error: ClassNotFoundException) {
            Log.e(TAG, "Tapjoy SDK classes not found. Provider cannot be initialized.", error)
            handleInitializationError("Tapjoy SDK dependencies are missing. Please include the SDK in your build configuration.")
            return
        } catch (error: Exception) {
            Log.e(TAG, "No se pudo registrar el listener de moneda ganada", error)
        }

        // Obtener el placement ID correcto según el modo
        placementName = if (tapjoy.testMode) {
            tapjoy.testPlacementId?.takeIf { it.isNotBlank() } ?: DEFAULT_TEST_PLACEMENT
        } else {
            tapjoy.placementId.takeIf { it.isNotBlank() } ?: DEFAULT_PLACEMENT
        }

        // Must be assigned before attemptTapjoyConnect runs, because that method copies this
        // lateinit table.
        baseConnectFlags = buildBaseConnectFlags(config)

        // Configurar el modo de depuración según corresponda
        try {
            // Only missing-class errors are caught around the debug switch. Any other exception
            // from setDebugEnabled propagates to the caller of initialize.
            if (tapjoy.testMode) {
                Tapjoy.setDebugEnabled(true)
                Log.d(TAG, "Iniciando Tapjoy en modo PRUEBA con placement: $placementName")
            } else {
                Tapjoy.setDebugEnabled(false)
                Log.d(TAG, "Iniciando Tapjoy en modo PRODUCCIÓN con placement: $placementName")
            }
            
        } catch (error: NoClassDefFoundError) {
            Log.e(TAG, "Tapjoy SDK not found in classpath. Provider cannot be initialized.", error)
            handleInitializationError("Tapjoy SDK dependencies are missing. Please include the SDK in your build configuration.")
            return
        } catch (error: ClassNotFoundException) {
            Log.e(TAG, "Tapjoy SDK classes not found. Provider cannot be initialized.", error)
            handleInitializationError("Tapjoy SDK dependencies are missing. Please include the SDK in your build configuration.")
            return
        }

        prepareEndpointCandidates(tapjoy)
        if (endpointCandidates.isEmpty()) {
            handleInitializationError("No hay endpoints configurados para Tapjoy")
            return
        }

        // Iniciar el temporizador de timeout
        scheduleTimeout()

        // Intentar conectar con el SDK de Tapjoy
        attemptTapjoyConnect()
    }

    /**
     * Suspending wrapper around initialize that runs on Main. The wrapped listener resumes the
     * coroutine with true on the first onInitialized and false on the first
     * onInitializationFailed, and forwards every callback to the caller's listener. The isActive
     * checks stop a second resume after an earlier result or a cancellation.
     */
    override suspend fun initializeAsync(
        context: Context,
        config: ProviderConfig,
        listener: ProviderListener
    ): Boolean = withContext(Dispatchers.Main) {
        Log.d(TAG, "Starting async initialization")
        suspendCancellableCoroutine { continuation ->
            val wrappedListener = object : ProviderListener {
                override fun onInitialized() {
                    Log.d(TAG, "Tapjoy initialization succeeded")
                    listener.onInitialized()
                    if (continuation.isActive) {
                        continuation.resume(true)
                    }
                }

                override fun onInitializationFailed(error: String) {
                    Log.w(TAG, "Tapjoy initialization failed: $error")
                    listener.onInitializationFailed(error)
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }

                override fun onShow() {
                    listener.onShow()
                }

                override fun onShowFailed(error: String) {
                    listener.onShowFailed(error)
                }

                override fun onClose() {
                    listener.onClose()
                }

                override fun onAvailabilityChanged(isAvailable: Boolean) {
                    listener.onAvailabilityChanged(isAvailable)
                }

                override fun onRewarded(provider: String, currencyName: String, amount: Int) {
                    listener.onRewarded(provider, currencyName, amount)
                }
            }

            // A failure that initialize finds synchronously, such as a missing Tapjoy block,
            // resumes the continuation before this block returns, and suspendCancellableCoroutine
            // then returns that result without suspending.
            initialize(context, config, wrappedListener)

            // Cancellation only logs. The connect attempts, the timeout and the wrapped listener
            // keep running, and their later callbacks are still forwarded to the caller's
            // listener.
            continuation.invokeOnCancellation {
                Log.d(TAG, "initializeAsync cancelled for Tapjoy")
            }
        }
    }

    /**
     * Returns the cached flag instead of asking the SDK, and false in every state other than
     * INITIALIZED.
     */
    override suspend fun checkContentAvailability(): Boolean = withContext(Dispatchers.Main) {
        if (currentState != InitializationState.INITIALIZED) {
            Log.w(TAG, "Cannot check content availability: provider not initialized")
            false
        } else {
            contentAvailable
        }
    }

    /**
     * Optional values are added only when present. A blank userId or consent string is skipped,
     * and gdpr_subject is set only when the credentials map holds a real Boolean, so the string
     * "true" is ignored.
     */
    private fun buildBaseConnectFlags(config: ProviderConfig): Hashtable<String, Any> {
        val flags = Hashtable<String, Any>()
        flags["TJC_OPTION_ENABLE_LOGGING"] = true
        flags["TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK"] = true

        config.userId?.takeIf { it.isNotBlank() }?.let {
            flags["TJC_OPTION_USER_ID"] = it
        }

        // toString() lets non-string credential values through; for example, a numeric 1 becomes
        // "1" before the blank check.
        config.credentials["tcf_consent_string"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            flags["user_consent"] = it
        }

        config.credentials["us_privacy_string"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            flags["us_privacy"] = it
        }

        (config.credentials["subject_to_gdpr"] as? Boolean)?.let {
            flags["gdpr_subject"] = it
        }

        return flags
    }

    /**
     * Builds the order of attempts: the configured serviceUrl first, then the non-blank
     * fallbackServiceUrls, then hyphen-stripped variants of those, then the built-in defaults not
     * already present. seenHosts holds normalized service URLs, not host names, so two URLs on the
     * same host with different paths are both kept.
     */
    private fun prepareEndpointCandidates(config: TapjoyBlock) {
        endpointCandidates.clear()
        val seenHosts = mutableSetOf<String>()

        config.serviceUrl?.takeIf { it.isNotBlank() }?.let { serviceUrl ->
            addCandidate(seenHosts, serviceUrl, config.placementServiceUrl, config.redirectDomain)
        }

        config.fallbackServiceUrls.forEach { fallback ->
            if (fallback.isNotBlank()) {
                addCandidate(seenHosts, fallback, placementServiceUrl = null, redirectDomain = null)
            }
        }

        // Permitir fallback automático para hosts con guiones (ej. gateway-xx.dominio -> gateway.dominio)
        val baseCandidates = endpointCandidates.toList()
        // Variants come from a snapshot of the configured entries only, so variants are never
        // derived from other variants or from the defaults.
        val generatedVariants = baseCandidates.flatMap { candidate ->
            createHostVariants(candidate)
        }
        generatedVariants.forEach { candidate ->
            addCandidate(seenHosts, candidate.serviceUrl, candidate.placementServiceUrl, candidate.redirectDomain)
        }

        // With nothing configured, the defaults go through addCandidate. Otherwise they are
        // appended directly, and any default whose serviceUrl is already in seenHosts is skipped.
        if (endpointCandidates.isEmpty()) {
            DEFAULT_ENDPOINTS.forEach { candidate ->
                addCandidate(seenHosts, candidate.serviceUrl, candidate.placementServiceUrl, candidate.redirectDomain)
            }
        } else {
            DEFAULT_ENDPOINTS.forEach { candidate ->
                if (candidate.serviceUrl !in seenHosts) {
                    endpointCandidates.add(candidate)
                    seenHosts.add(candidate.serviceUrl)
                }
            }
        }
    }

    private fun addCandidate(
        seenHosts: MutableSet<String>,
        serviceUrl: String,
        placementServiceUrl: String?,
        redirectDomain: String?
    ) {
        val normalizedService = normalizeUrl(serviceUrl)
        if (normalizedService.isBlank() || !seenHosts.add(normalizedService)) return

        val normalizedPlacement = placementServiceUrl?.takeIf { it.isNotBlank() }?.let { normalizeUrl(it) }
        val redirect = redirectDomain?.takeIf { it.isNotBlank() } ?: extractHost(normalizedService)

        endpointCandidates.add(
            EndpointCandidate(
                serviceUrl = normalizedService,
                placementServiceUrl = normalizedPlacement,
                redirectDomain = redirect
            )
        )
    }

    /**
     * Makes one attempt against endpointCandidates[currentEndpointIndex]. A failure goes through
     * tryNextEndpoint, which posts this method again with the next index. The state guard turns a
     * posted attempt into a no-op once initialization has succeeded, failed or been closed.
     */
    private fun attemptTapjoyConnect() {
        if (currentState != InitializationState.INITIALIZING) return

        val context = applicationContext
        if (context == null) {
            handleInitializationError("Contexto de aplicación no disponible para Tapjoy")
            return
        }

        if (currentEndpointIndex >= endpointCandidates.size) {
            handleInitializationError("No quedan endpoints para intentar la conexión con Tapjoy")
            return
        }

        val candidate = endpointCandidates[currentEndpointIndex]
        // Copies the base flags so that one endpoint's URLs never reach baseConnectFlags or the
        // next attempt.
        val flags = Hashtable<String, Any>(baseConnectFlags).apply {
            this["TJC_OPTION_SERVICE_URL"] = candidate.serviceUrl
            this["TJC_OPTION_HOST_URL"] = candidate.serviceUrl
            // A derived placement URL is the normalized service URL plus "placements/".
            val placementServiceUrl = candidate.placementServiceUrl ?: buildPlacementUrl(candidate.serviceUrl)
            this["TJC_OPTION_PLACEMENT_SERVICE_URL"] = placementServiceUrl
            candidate.redirectDomain?.let {
                this["TJC_OPTION_REDIRECT_DOMAIN"] = it
            }
            // The gateway flag is added only when the config sets it, so a null value leaves the
            // SDK's own behaviour in place.
            tapjoyConfig?.disableOfferwallGateway?.let {
                this["TJC_OPTION_DISABLE_OFFERWALL_GATEWAY"] = it
            }
        }

        // The DNS probe takes effect only off the main thread; see canResolveHost. If the host
        // does not resolve and no further endpoint exists, tryNextEndpoint returns false and the
        // connect still goes ahead with this endpoint.
        val basicHost = extractHost(candidate.serviceUrl)
        if (basicHost != null && !canResolveHost(basicHost)) {
            Log.w(TAG, "No se pudo resolver $basicHost (endpoint ${currentEndpointIndex + 1}/${endpointCandidates.size})")
            if (tryNextEndpoint("dns_lookup_failed:$basicHost")) {
                return
            }
        }

        Log.d(TAG, "Conectando a Tapjoy usando ${candidate.serviceUrl} (intento ${currentEndpointIndex + 1}/${endpointCandidates.size})")
        try {
            // An empty SDK key is passed when tapjoyConfig or sdkKey is null. The result arrives
            // later on tapjoyConnectListener. Exceptions other than the two caught below propagate
            // to the caller.
            Tapjoy.connect(
                context,
                tapjoyConfig?.sdkKey.orEmpty(),
                flags,
                tapjoyConnectListener
            )
        } catch (error: NoClassDefFoundError) {
            Log.e(TAG, "Tapjoy SDK not found in classpath. Provider cannot be initialized.", error)
            handleInitializationError("Tapjoy SDK dependencies are missing. Please include the SDK in your build configuration.")
        } catch (error: ClassNotFoundException) {
            Log.e(TAG, "Tapjoy SDK classes not found. Provider cannot be initialized.", error)
            handleInitializationError("Tapjoy SDK dependencies are missing. Please include the SDK in your build configuration.")
        }
    }

    /**
     * Returns false, leaving the index unchanged, when the current endpoint is the last. For
     * example, with 3 candidates at index 2 the caller must report the error itself. Otherwise it
     * advances the index and posts the next attempt to the handler instead of recursing.
     */
    private fun tryNextEndpoint(reason: String): Boolean {
        val nextIndex = currentEndpointIndex + 1
        if (nextIndex >= endpointCandidates.size) {
            Log.e(TAG, "No hay más endpoints para intentar (motivo: $reason)")
            return false
        }

        currentEndpointIndex = nextIndex
        Log.i(TAG, "Reintentando conexión con endpoint alternativo (motivo: $reason)")
        handler?.post { attemptTapjoyConnect() }
        return true
    }

    /**
     * normalizeUrl gives every non-empty input a trailing slash, so real URLs take the first
     * branch; for example, a service URL ending in "/api/" yields ".../api/placements/".
     */
    private fun buildPlacementUrl(serviceUrl: String): String {
        val normalized = normalizeUrl(serviceUrl)
        return if (normalized.endsWith("/")) {
            normalized + "placements/"
        } else {
            "$normalized/placements/"
        }
    }

    /**
     * On the main thread it returns true without a lookup, because InetAddress.getAllByName
     * blocks. Off the main thread, an empty result or any lookup exception returns false, while
     * NetworkOnMainThreadException counts as resolvable.
     */
    private fun canResolveHost(host: String): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Evitar bloquear el hilo principal ejecutando DNS synchronous
            Log.d(TAG, "Omitiendo verificación DNS en el hilo principal para $host")
            return true
        }

        return try {
            val addresses = InetAddress.getAllByName(host)
            if (addresses.isNotEmpty()) {
                Log.d(TAG, "Host $host resuelto a: ${addresses.joinToString { it.hostAddress ?: it.hostName }}")
                true
            } else {
                Log.w(TAG, "DNS no devolvió direcciones para $host")
                false
            }
        } catch (networkOnMainThread: NetworkOnMainThreadException) {
            Log.w(TAG, "NetworkOnMainThreadException resolviendo $host; permitiendo continuar", networkOnMainThread)
            true
        } catch (exception: Exception) {
            Log.w(TAG, "Error resolviendo host $host: ${exception.message}")
            false
        }
    }

    private fun normalizeUrl(url: String): String {
        var normalized = url.trim()
        if (normalized.isEmpty()) return normalized
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "https://$normalized"
        }
        return if (normalized.endsWith("/")) normalized else "$normalized/"
    }

    /**
     * A URI syntax error, a URL without a host, or a blank host all give null instead of throwing.
     */
    private fun extractHost(url: String): String? {
        return runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Strips a hyphenated suffix from the first label; for example, host "gateway-xx.dominio"
     * gives sub "gateway-xx", hyphenIndex 7, prefix "gateway" and the new host "gateway.dominio".
     * No hyphen, or one at index 0, gives no variant. Every occurrence of the old host in the URLs
     * is replaced. A redirect domain is rewritten only if it contains the old host, and a null one
     * becomes the new host.
     */
    private fun createHostVariants(candidate: EndpointCandidate): List<EndpointCandidate> {
        val host = extractHost(candidate.serviceUrl) ?: return emptyList()
        val sub = host.substringBefore('.')
        val domain = host.substringAfter('.', "")
        val hyphenIndex = sub.indexOf('-')
        if (hyphenIndex <= 0) return emptyList()

        val prefix = sub.substring(0, hyphenIndex)
        val newSub = if (domain.isNotEmpty()) "$prefix.$domain" else prefix
        if (newSub == host) return emptyList()

        val newServiceUrl = candidate.serviceUrl.replace(host, newSub)
        val newPlacementUrl = candidate.placementServiceUrl?.replace(host, newSub)
        val newRedirectDomain = candidate.redirectDomain?.let { redirect ->
            if (!redirect.contains(host)) redirect else redirect.replace(host, newSub)
        } ?: newSub

        return listOf(
            EndpointCandidate(
                serviceUrl = normalizeUrl(newServiceUrl),
                placementServiceUrl = newPlacementUrl?.let(::normalizeUrl),
                redirectDomain = newRedirectDomain
            )
        )
    }

    private val tapjoyConnectListener = object : TJConnectListener {
        // The work is posted to the main handler and done under the provider lock. Because ERROR
        // is accepted, a success that arrives after the timeout has fired still creates the
        // placement and reports onInitialized.
        override fun onConnectSuccess() {
            Log.d(TAG, "Conexión con Tapjoy exitosa (${currentEndpointIndex + 1}/${endpointCandidates.size})")
            handler?.post {
                // Cancelar el timeout
                cancelTimeout()

                // Sincronizar el acceso al placement
                synchronized(this@TapjoyProvider) {
                    // Verificar si ya inicializamos el placement
                    if (currentState == InitializationState.INITIALIZING || currentState == InitializationState.ERROR) {
                        try {
                            // The only place the placement is created. Content is requested at
                            // once, and availability starts from whatever the SDK already reports
                            // as ready.
                            placement = Tapjoy.getPlacement(
                                placementName,
                                placementListener
                            )

                            requestPlacementContent("init_success")
                            setContentAvailable(placement?.isContentReady == true)

                            // Notificar éxito
                            currentState = InitializationState.INITIALIZED
                            // Sent after the content request is issued but usually before content
                            // is ready; availability changes arrive later through
                            // placementListener.
                            listener?.onInitialized()

                            // The balance is fetched only for logging, and its reason tag marks
                            // this first report.
                            requestCurrencyBalance("connect_success")
                            
                            // Si hay una solicitud pendiente, mostrarla
                            if (pendingShow) {
                                // showPendingOfferwall takes the same lock again, which the JVM
                                // monitor allows for the thread already holding it.
                                showPendingOfferwall()
                            }
                        } catch (e: Exception) {
                            handleInitializationError("Error configurando placement: ${e.message}")
                        }
                    }
                }
            }
        }

        // When another endpoint remains, the failure is only logged and the next attempt is
        // posted. Only the failure of the last endpoint reaches handleInitializationError and the
        // listener.
        override fun onConnectFailure(errorCode: Int, errorMessage: String) {
            val error = "Error al conectar con Tapjoy - Código: $errorCode, Mensaje: $errorMessage"
            Log.e(TAG, error)
            if (tryNextEndpoint("connect_failure:$errorCode:$errorMessage")) {
                return
            }
            handleInitializationError(error)
        }

        // Warnings leave state untouched, and the SDK's later success or failure callback still
        // decides the outcome.
        override fun onConnectWarning(errorCode: Int, errorMessage: String) {
            Log.w(TAG, "Advertencia de conexión - Código: $errorCode, Mensaje: $errorMessage")
            // No es crítico, podemos continuar
        }
    }
    
    // Listeners
    private var lastReportedCurrencyName: String? = null
    /**
     * Last balance seen by reportCurrencyBalance, used to compute a delta. initialize clears it,
     * so the first balance after each initialize is logged without a delta.
     */
    private var lastReportedCurrencyBalance: Int? = null

    /**
     * Forwards earned currency to the listener on the main thread under getProviderName(). The
     * balance refresh that follows is requested directly on the calling thread, not through the
     * handler.
     */
    private val earnedCurrencyListener = object : TJEarnedCurrencyListener {
        override fun onEarnedCurrency(currencyName: String, amount: Int) {
            Log.i(TAG, "onEarnedCurrency recibido: $amount $currencyName")
            handler?.post {
                listener?.onRewarded(
                    getProviderName(),
                    currencyName,
                    amount
                )
            }
            requestCurrencyBalance("earned_currency")
        }
    }

    /**
     * Each callback does its listener and state work in a block posted to the main handler.
     * onRequestSuccess, onRequestFailure and onContentReady first settle the credential validation
     * callback on the calling thread.
     */
    private val placementListener = object : TJPlacementListener {
        // When content is not ready, a retry on p is scheduled one second later and runs only if a
        // show is still pending by then. When content is ready and a show is pending, it is shown
        // at once. Without a handler, the pending show is dropped with onShowFailed.
        override fun onRequestSuccess(p: TJPlacement) {
            Log.i(TAG, "✅ onRequestSuccess - Placement: ${p.name}, Contenido listo: ${p.isContentReady}")
            completeCredentialValidation(true)
            
            // Asegurarse de que el handler esté disponible
            handler?.run {
                post {
                    try {
                        if (!p.isContentReady) {
                            Log.w(TAG, "⏳ El contenido aún no está listo, solicitando nuevamente...")
                            
                            // Verificar que exista el placement antes de reintentar
                            if (placement == null) {
                                Log.e(TAG, "❌ El placement es nulo, no se puede solicitar contenido")
                                pendingShow = false
                                listener?.onShowFailed("Error: No se pudo cargar el contenido")
                                return@post
                            }
                            
                            // Usar un handler con delay para evitar bloquear el hilo principal
                            handler?.postDelayed({
                                if (pendingShow) {
                                    Log.d(TAG, "🔄 Reintentando solicitar contenido...")
                                    requestPlacementContent("retry_onRequestSuccess", p)
                                }
                            }, 1000) // 1 segundo
                            
                        } else if (pendingShow) {
                            Log.i(TAG, "🎯 Contenido listo, procediendo a mostrar...")
                            try {
                                // Usar el placement actual en lugar de búsqueda repetida
                                p.showContent()
                                pendingShow = false
                                Log.d(TAG, "✅ Contenido mostrado exitosamente")
                            } catch (e: Exception) {
                                Log.e(TAG, "❌ Error al mostrar el contenido: ${e.message}", e)
                                pendingShow = false
                                listener?.onShowFailed("Error al mostrar el contenido")
                            }
                        } else {
                            Log.d(TAG, "ℹ️ Contenido listo pero no hay solicitud pendiente para mostrar")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ Error en onRequestSuccess: ${e.message}", e)
                        pendingShow = false
                        listener?.onShowFailed("Error al cargar el contenido")
                    }
                }
            } ?: run {
                Log.e(TAG, "❌ Handler no disponible en onRequestSuccess")
                pendingShow = false
                listener?.onShowFailed("Error interno del sistema")
            }
        }

        // pendingShow is read before it is cleared, so the posted block still knows whether a show
        // was waiting and reports onShowFailed only in that case. Availability always ends false.
        override fun onRequestFailure(p: TJPlacement, error: TJError) {
            Log.e(TAG, "Error en solicitud de placement: ${error.message} (código: ${error.code})")
            
            val wasPendingShow = pendingShow
            pendingShow = false
            completeCredentialValidation(false)

            handler?.post {
                try {
                    // Notificar al listener sobre el error
                    if (wasPendingShow) {
                        listener?.onShowFailed("No se pudo cargar el contenido (${error.code}: ${error.message})")
                    }
                    setContentAvailable(false)
                } catch (e: Exception) {
                    Log.e(TAG, "Error al notificar fallo", e)
                }
            }
        }

        // Availability goes true first. If a show is pending, the content is shown and
        // availability goes back to false, so the listener sees true followed by false.
        override fun onContentReady(p: TJPlacement) {
            Log.d(TAG, "onContentReady - Contenido listo para mostrar, pendingShow=$pendingShow")
            completeCredentialValidation(true)
            handler?.run {
                post {
                    try {
                        setContentAvailable(true)
                        if (pendingShow) {
                            Log.d(TAG, "Mostrando contenido desde onContentReady")
                            p.showContent()
                            pendingShow = false
                            setContentAvailable(false)
                        } else {
                            Log.d(TAG, "Contenido listo pero no hay solicitud pendiente; manteniendo cacheado")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error al mostrar contenido en onContentReady", e)
                        pendingShow = false
                        listener?.onShowFailed("Error al mostrar el contenido")
                        setContentAvailable(false)
                    }
                }
            }
        }

        // The listener gets onShow, and availability drops because the cached content has been
        // consumed.
        override fun onContentShow(p: TJPlacement) {
            Log.d(TAG, "onContentShow - Contenido mostrado correctamente")
            handler?.run {
                post {
                    try {
                        listener?.onShow()
                        setContentAvailable(false)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error en onContentShow", e)
                    }
                }
            }
        }

        // Clears any pending show and reports onClose before requesting fresh content.
        // Availability keeps its current value until the new request resolves through
        // onContentReady or onRequestFailure.
        override fun onContentDismiss(p: TJPlacement) {
            Log.d(TAG, "onContentDismiss - Contenido cerrado por el usuario")
            
            handler?.run {
                post {
                    try {
                        // 1. Resetear el estado de mostrar contenido pendiente
                        pendingShow = false
                        
                        // 2. Notificar al listener primero
                        listener?.onClose()
                        
                        // 3. Solicitar nuevo contenido para futuras interacciones
                        Log.d(TAG, "onContentDismiss - Proceso de cierre completado")
                        requestPlacementContent("content_dismissed")
                        
                        Log.d(TAG, "onContentDismiss - Requested new content, keeping current availability until onContentReady/onRequestFailure")
                        
                    } catch (e: Exception) {
                        Log.e(TAG, "Error en onContentDismiss", e)
                    }
                }
            }
        }

        override fun onClick(p: TJPlacement) {
            Log.d(TAG, "onClick - Usuario hizo clic en el contenido")
        }

        // Only logs the product id; no purchase state changes and the listener is not called.
        override fun onPurchaseRequest(p: TJPlacement, r: TJActionRequest, productId: String) {
            Log.d(TAG, "onPurchaseRequest - Solicitud de compra: $productId")
            handler?.run {
                post {
                    try {
                        // Solo se registra la solicitud de compra
                        Log.d(TAG, "Procesando compra de: $productId")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error al procesar solicitud de compra", e)
                    }
                }
            }
        }

        // Reports itemId as the currency name and qty as the amount, then calls completed() on the
        // request. An exception from the listener or from completed() leads to cancelled(), and a
        // failure there is only logged.
        override fun onRewardRequest(p: TJPlacement, r: TJActionRequest, itemId: String, qty: Int) {
            Log.d(TAG, "onRewardRequest - Recompensa recibida: $itemId x$qty")
            handler?.run {
                post {
                    try {
                        // Notificar al listener sobre la recompensa
                        listener?.onRewarded(
                            "Tapjoy",
                            itemId,
                            qty
                        )
                        
                        // Marcar la solicitud de recompensa como completada
                        r.completed()
                        
                        Log.d(TAG, "Recompensa confirmada: $itemId x$qty")
                        requestCurrencyBalance("reward_request")
                        
                    } catch (e: Exception) {
                        Log.e(TAG, "Error al procesar recompensa", e)
                        try {
                            r.cancelled()
                        } catch (e2: Exception) {
                            Log.e(TAG, "Error al cancelar solicitud de recompensa", e2)
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Programa un timeout para la inicialización.
     */
    private fun scheduleTimeout() {
        // Cancelar timeout anterior si existe
        timeoutRunnable?.let {
            // Removes an earlier timeout so that only one deadline is pending per initialize.
            handler?.removeCallbacks(it)
        }
        
        // Crear nuevo runnable
        timeoutRunnable = Runnable {
            // The state check turns a timeout that fires after success, failure or close into a
            // no-op.
            if (currentState == InitializationState.INITIALIZING) {
                handleInitializationError("Timeout: Tapjoy no respondió en 30 segundos")
            }
        }
        
        // Programar el timeout
        handler?.postDelayed(timeoutRunnable!!, CONNECTION_TIMEOUT_MS)
    }
    
    /**
     * Cancela el timeout.
     */
    private fun cancelTimeout() {
        // Can be called repeatedly: with no runnable stored, it only resets the field.
        timeoutRunnable?.let {
            handler?.removeCallbacks(it)
        }
        timeoutRunnable = null
    }
    
    /**
     * Maneja errores de inicialización.
     */
    private fun handleInitializationError(message: String) {
        // The state change runs under the lock also used by onConnectSuccess and
        // showPendingOfferwall. This can move the provider from INITIALIZING, or from INITIALIZED
        // when setting up the placement fails, into ERROR.
        synchronized(this) {
            cancelTimeout()
            currentState = InitializationState.ERROR
            Log.e(TAG, "Error: $message")
        }
        // Listener notifications happen outside the lock, after the state is already ERROR.
        listener?.onInitializationFailed(message)
        setContentAvailable(false)
    }
    
    /**
     * Muestra el offerwall de Tapjoy si está disponible.
     * En modo prueba, asegura que se está usando el placement de prueba.
     */
    override fun show(activity: Activity) {
        // Verificar estado del proveedor
        if (currentState != InitializationState.INITIALIZED) {
            // Each state that is not INITIALIZED maps to a message, and an empty message skips the
            // listener call.
            val errorMessage = when (currentState) {
                InitializationState.NOT_INITIALIZED -> "SDK no inicializado"
                InitializationState.INITIALIZING -> "SDK aún se está inicializando"
                InitializationState.ERROR -> "Error en la inicialización del SDK"
                else -> ""
            }
            Log.e(TAG, "No se puede mostrar - $errorMessage")
            if (errorMessage.isNotEmpty()) {
                listener?.onShowFailed("No se puede mostrar: $errorMessage")
            }
            return
        }
        
        // Verificar que la actividad sea válida
        if (activity.isFinishing || activity.isDestroyed) {
            Log.e(TAG, "No se puede mostrar - Actividad no válida")
            listener?.onShowFailed("La actividad no está disponible")
            return
        }
        
        Log.d(TAG, "Mostrando ofertas (Modo ${if (isTestMode()) "PRUEBA" else "PRODUCCIÓN"}) - Placement: $placementName")
        
        // Usar el placement actual
        placement?.run {
            // Records whether this branch handled the request. If it stays false, or the placement
            // is null, execution falls through to the generic failure at the end.
            var showResult = false
            try {
                when {
                    isContentReady -> {
                        // El contenido está listo, mostrarlo
                        Log.d(TAG, "Mostrando ofertas disponibles")
                        // Ready content is shown directly, and availability drops because the
                        // cached content is consumed.
                        showContent()
                        setContentAvailable(false)
                        showResult = true
                    }
                    else -> {
                        // El contenido no está listo, solicitarlo
                        Log.d(TAG, "El contenido no está listo, solicitando...")
                        // With pendingShow set, onRequestSuccess or onContentReady shows the
                        // content once it loads; the call still counts as handled.
                        pendingShow = true
                        requestPlacementContent("show_triggered_not_ready")
                        setContentAvailable(false)
                        showResult = true
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error al mostrar ofertas", e)
                pendingShow = false
                listener?.onShowFailed("Error al mostrar ofertas: ${e.message}")
                // After an exception, returns only when a listener exists, so that listener
                // receives the specific error and not the generic one below as well.
                showResult = listener != null
            }
            if (showResult) return
        }
        
        // Si llegamos aquí, no pudimos crear el placement
        Log.e(TAG, "No se pudo crear el placement")
        // Reached when the placement is null, or when an exception occurred and there is no
        // listener.
        listener?.onShowFailed("Error al configurar las ofertas")
    }
    
    /**
     * Cierra los recursos del proveedor.
     */
    override fun close() {
        // Resets to NOT_INITIALIZED, so posted connect attempts and a late connect success are
        // ignored, and show fails until initialize runs again. The listener and handler are kept.
        // onClose is reported even when nothing was showing.
        cancelTimeout()
        placement = null
        currentState = InitializationState.NOT_INITIALIZED
        pendingShow = false
        
        listener?.onClose()
        try {
            Tapjoy.setEarnedCurrencyListener(null)
        } catch (exception: Exception) {
            Log.w(TAG, "Error limpiando el listener de moneda ganada", exception)
        }
        Log.d(TAG, "Tapjoy cerrado")
        setContentAvailable(false)
    }
    
    override fun isInitialized(): Boolean =
        currentState == InitializationState.INITIALIZED
        
    /**
     * Answers from the placement's content-ready flag, not from whether anything is on screen;
     * false without a placement.
     */
    override fun isShowing(): Boolean =
        placement?.isContentReady == true
        
    override fun hasAvailableContent(): Boolean =
        contentAvailable
        
    override fun getProviderName(): String =
        "Tapjoy"
    
    override fun onResume(activity: Activity) {
        // Activity lifecycle events reach the SDK only after initialization has succeeded.
        if (currentState == InitializationState.INITIALIZED) {
            Tapjoy.onActivityStart(activity)
        }
    }
    
    override fun onPause(activity: Activity) {
        if (currentState == InitializationState.INITIALIZED) {
            Tapjoy.onActivityStop(activity)
        }
    }
    
    /**
     * Muestra el offerwall pendiente cuando el proveedor está inicializado.
     */
    private fun showPendingOfferwall() {
        // Runs under the provider lock. Returns at once when no show is pending, fails the show
        // when there is no placement, shows ready content, or requests it again while leaving
        // pendingShow set so the placement callbacks finish the show.
        synchronized(this) {
            if (!pendingShow) return
            
            // Usar el placement existente en lugar de crear uno nuevo
            val currentPlacement = placement
            if (currentPlacement == null) {
                Log.e(TAG, "No hay placement disponible para mostrar")
                listener?.onShowFailed("No se pudo cargar el contenido")
                pendingShow = false
                return
            }
            
            if (currentPlacement.isContentReady) {
                Log.d(TAG, "Mostrando contenido del placement")
                currentPlacement.showContent()
                pendingShow = false
                setContentAvailable(false)
            } else {
                // Si el contenido no está listo, solicitarlo de nuevo
                Log.d(TAG, "Contenido no listo, solicitando...")
                requestPlacementContent("pending_show_not_ready", currentPlacement)
                setContentAvailable(false)
            }
        }
    }
    
    /**
     * Verifica si el proveedor está en modo de prueba.
     * @return true si está en modo de prueba, false en caso contrario
     */
    private fun isTestMode(): Boolean {
        return tapjoyConfig?.testMode == true
    }

    /**
     * Uses the given placement, or the current field when none is given. When both are null the
     * call is logged and ignored. Request exceptions are only logged, so callers never see a
     * failure; the outcome arrives through placementListener.
     */
    private fun requestPlacementContent(reason: String, target: TJPlacement? = null) {
        val activePlacement = target ?: placement
        if (activePlacement == null) {
            Log.w(TAG, "requestPlacementContent($reason) ignorado: placement no disponible")
            return
        }
        try {
            Log.d(TAG, "Solicitando contenido para placement '${activePlacement.name}' (motivo=$reason)")
            activePlacement.requestContent()
        } catch (e: Exception) {
            Log.e(TAG, "Error solicitando contenido (motivo=$reason)", e)
        }
    }

    /**
     * The balance response feeds only reportCurrencyBalance's logging, and a failed request or
     * thrown exception is logged under the same reason tag.
     */
    private fun requestCurrencyBalance(reason: String) {
        try {
            Log.d(TAG, "Solicitando balance de moneda Tapjoy (motivo=$reason)")
            Tapjoy.getCurrencyBalance(object : TJGetCurrencyBalanceListener {
                override fun onGetCurrencyBalanceResponse(currencyName: String, balance: Int) {
                    reportCurrencyBalance(currencyName, balance, reason)
                }

                override fun onGetCurrencyBalanceResponseFailure(error: String) {
                    Log.e(TAG, "Error obteniendo balance de moneda (motivo=$reason): $error")
                }
            })
        } catch (exception: Exception) {
            Log.e(TAG, "Excepción solicitando balance de moneda (motivo=$reason)", exception)
        }
    }

    /**
     * A delta is computed only when the currency name matches the previous report and a previous
     * balance exists. For example, 100 coins followed by 130 coins logs +30. A new name, the first
     * report, or a zero delta logs the plain balance.
     */
    private fun reportCurrencyBalance(currencyName: String, balance: Int, reason: String) {
        val previousName = lastReportedCurrencyName
        val previousBalance = lastReportedCurrencyBalance
        lastReportedCurrencyName = currencyName
        lastReportedCurrencyBalance = balance

        val delta = if (previousName == currencyName && previousBalance != null) {
            balance - previousBalance
        } else {
            null
        }

        if (delta != null && delta != 0) {
            Log.i(TAG, "Saldo Tapjoy actualizado: $balance $currencyName (${if (delta > 0) "+" else ""}$delta, motivo=$reason)")
        } else {
            Log.i(TAG, "Saldo Tapjoy: $balance $currencyName (motivo=$reason)")
        }
    }
}
