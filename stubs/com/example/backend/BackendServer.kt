// Stand-in for the remote servers the SDK calls, which can't be had here: the config/event backend
// (get-app-config, track-event, track-antifraud-event) and the native-ads API (get-native-ad,
// track-native-event). It serves the apps described in a data file and records what it receives.
package com.example.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Serves every route under [PREFIX] on 127.0.0.1; point the SDK at [baseUrl] (system properties
 * `offerwall.backend.url` and `ellavex.nativeads.url`). Port 0 picks a free port.
 */
class BackendServer(private val data: JsonObject, port: Int = 0) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }

    /** Bodies of the accepted get-app-config requests. */
    val configRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Bodies of the accepted track-event requests, one event each. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Each event of the accepted track-antifraud-event requests, with the request's app_id. */
    val antifraudEvents: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Bodies of the get-native-ad requests. */
    val nativeAdRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Query parameters of each track-native-event call (the ads' trackers point there too). */
    val nativeEvents: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** While true every route answers 503, as a backend that is down. */
    @Volatile
    var down = false

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port$PREFIX"

    init {
        server.executor = executor
        server.createContext(PREFIX) { exchange ->
            try {
                val (status, body) = try {
                    if (down) 503 to error("Service unavailable") else route(exchange)
                } catch (e: Exception) {
                    400 to error("Bad request: ${e.message}")
                }
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): BackendServer = apply { server.start() }

    /** Points the SDK's backend and native-ads base URLs at this server (the settings they read). */
    fun pointSdkHere(): BackendServer = apply {
        System.setProperty("offerwall.backend.url", baseUrl)
        System.setProperty("ellavex.nativeads.url", baseUrl)
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(exchange: HttpExchange): Pair<Int, JsonObject> {
        val name = exchange.requestURI.path.removePrefix(PREFIX).trim('/')
        val method = exchange.requestMethod
        return when {
            method == "POST" && name == "get-app-config" -> getAppConfig(readBody(exchange), apiKey(exchange))
            method == "POST" && name == "track-event" -> trackEvent(readBody(exchange), apiKey(exchange))
            method == "POST" && name == "track-antifraud-event" -> trackAntifraudEvent(readBody(exchange), apiKey(exchange))
            method == "POST" && name == "get-native-ad" -> getNativeAd(readBody(exchange), exchange)
            method == "GET" && name == "track-native-event" -> {
                nativeEvents.add(query(exchange))
                200 to ok()
            }
            else -> 404 to error("No route $method /$name")
        }
    }

    private fun getAppConfig(request: JsonObject, apiKey: String?): Pair<Int, JsonObject> {
        val app = findApp(request.str("app_id"), request.str("client_id"), request.str("package_name"))
            ?: return 404 to error("Unknown app")
        if (apiKey != app.str("api_key")) return 401 to error("Invalid API key")
        configRequests.add(request)

        val response = JsonObject()
        response.addProperty("segment", app.str("segment") ?: "Default")
        response.addProperty("debugging", app.get("debugging")?.asBoolean ?: false)
        for (key in listOf("configurations", "offerwall", "safety")) {
            app.get(key)?.let { response.add(key, it.deepCopy()) }
        }
        response.add("experiments", assignExperiments(app, request))
        return 200 to response
    }

    /**
     * One group per experiment and user: an `ab_test_override` naming the experiment and one of its
     * groups wins; otherwise the group follows from the user id (publisher user id, else xifa).
     */
    private fun assignExperiments(app: JsonObject, request: JsonObject): JsonArray {
        val user = request.str("publisher_user_id") ?: request.str("xifa").orEmpty()
        val override = request.get("ab_test_override")?.takeIf { it.isJsonObject }?.asJsonObject
        val assignments = JsonArray()
        for (experiment in app.getAsJsonArray("experiments") ?: JsonArray()) {
            val exp = experiment.asJsonObject
            val id = exp.str("experiment_id").orEmpty()
            val name = exp.str("name").orEmpty()
            val groups = exp.getAsJsonArray("groups").map { it.asString }
            if (groups.isEmpty()) continue
            val overridden = override?.takeIf { it.str("experiment_id") == id || it.str("experiment_name") == name }
                ?.str("group")?.takeIf { it in groups }
            val group = overridden ?: groups[Math.floorMod("$id:$user".hashCode(), groups.size)]
            assignments.add(JsonObject().apply {
                addProperty("experiment_id", id)
                addProperty("name", name)
                addProperty("group", group)
                addProperty("is_active", true)
            })
        }
        return assignments
    }

    private fun trackEvent(event: JsonObject, apiKey: String?): Pair<Int, JsonObject> {
        if (!keyAccepted(event.str("app_id"), apiKey)) return 401 to error("Invalid API key")
        events.add(event)
        return 200 to ok()
    }

    private fun trackAntifraudEvent(request: JsonObject, apiKey: String?): Pair<Int, JsonObject> {
        val appId = request.str("app_id") ?: return 400 to error("app_id is required")
        if (!keyAccepted(appId, apiKey)) return 401 to error("Invalid API key")
        for (event in request.getAsJsonArray("events") ?: JsonArray()) {
            antifraudEvents.add(event.asJsonObject.deepCopy().apply { addProperty("app_id", appId) })
        }
        return 200 to ok()
    }

    /** The key must be the named app's; an event that names no known app needs a key of any app. */
    private fun keyAccepted(appId: String?, apiKey: String?): Boolean {
        val app = findApp(appId)
        return if (app != null) apiKey == app.str("api_key") else apps().any { it.str("api_key") == apiKey }
    }

    /**
     * The first ad of the app's inventory that fits the request: placement (by name or ad space),
     * country and segments, each only where the ad lists them. Its trackers point at this server.
     */
    private fun getNativeAd(request: JsonObject, exchange: HttpExchange): Pair<Int, JsonObject> {
        nativeAdRequests.add(request)
        val nativeAds = findApp(request.str("app_id"))?.getAsJsonObject("native_ads")
        if (nativeAds == null || nativeAds.get("enabled")?.asBoolean != true) {
            return 200 to noAd("Native Ads not enabled for this app")
        }
        val placements = listOfNotNull(request.str("placement_name"), request.str("ad_space_id"))
        val segments = request.getAsJsonArray("segment_ids")?.map { it.asString }.orEmpty()
        val ad = nativeAds.getAsJsonArray("ads").map { it.asJsonObject }.firstOrNull { ad ->
            fits(ad, "placements", placements) && fits(ad, "countries", listOfNotNull(request.str("country"))) &&
                fits(ad, "segment_ids", segments)
        } ?: return 200 to noAd("No eligible campaigns")

        val impressionId = UUID.randomUUID().toString()
        val campaignId = ad.str("campaign_id").orEmpty()
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val trackers = JsonObject()
        for (type in TRACKER_TYPES) {
            trackers.addProperty(type, "http://$host$PREFIX/track-native-event?t=$type&i=$impressionId&c=$campaignId")
        }
        val served = ad.deepCopy().apply {
            remove("placements"); remove("countries"); remove("segment_ids")
            addProperty("impression_id", impressionId)
            add("event_trackers", trackers)
        }
        return 200 to JsonObject().apply {
            addProperty("success", true)
            add("ad", served)
        }
    }

    private fun fits(ad: JsonObject, key: String, wanted: List<String>): Boolean {
        val allowed = ad.getAsJsonArray(key)?.map { it.asString }.orEmpty()
        return allowed.isEmpty() || wanted.any { it in allowed }
    }

    private fun apps(): List<JsonObject> = data.getAsJsonArray("apps").map { it.asJsonObject }

    private fun findApp(vararg ids: String?): JsonObject? {
        val wanted = ids.filterNotNull()
        return apps().firstOrNull { app ->
            val names = listOfNotNull(app.str("app_id")) + (app.getAsJsonArray("aliases")?.map { it.asString }.orEmpty())
            wanted.any { it in names }
        }
    }

    private fun apiKey(exchange: HttpExchange): String? = exchange.requestHeaders.getFirst("x-api-key")

    private fun readBody(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun ok() = JsonObject().apply { addProperty("success", true) }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun noAd(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", message)
    }

    companion object {
        const val PREFIX = "/functions/v1"
        const val DEFAULT_DATA_FILE = "stubs/com/example/backend/backend-data.json"
        private val TRACKER_TYPES = listOf(
            "impression", "viewable", "click", "video_start", "video_25", "video_50", "video_75", "video_complete"
        )

        @JvmStatic
        fun fromFile(path: String = DEFAULT_DATA_FILE, port: Int = 0): BackendServer =
            BackendServer(Gson().fromJson(File(path).readText(), JsonObject::class.java), port)

        /**
         * Arguments: port, then the data file; else the system properties `backend.port` (default 8787)
         * and `backend.data`. Runs until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = (args.getOrNull(0) ?: System.getProperty("backend.port", "8787")).toInt()
            val server = fromFile(args.getOrNull(1) ?: System.getProperty("backend.data", DEFAULT_DATA_FILE), port).start()
            println("Backend replacement on ${server.baseUrl}")
            println("  -Dofferwall.backend.url=${server.baseUrl} -Dellavex.nativeads.url=${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
