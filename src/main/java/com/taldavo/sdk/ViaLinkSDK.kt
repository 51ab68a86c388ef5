package com.taldavo.sdk

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.taldavo.sdk.model.DeepLinkData
import com.taldavo.sdk.model.DeferredError
import com.taldavo.sdk.model.DeviceInfo
import com.taldavo.sdk.model.PaymentInitiatedArgs
import com.taldavo.sdk.model.PaymentInitiatedResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's core: keeps the settings given to [init] and talks to the link server.
 */
object ViaLinkSDK {

    /** The version of this SDK, sent with the deferred match. */
    const val SDK_VERSION = "1.0.0"

    private const val TIMEOUT_MS = 10_000
    private const val KEY_LAUNCHED = "launched"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile private var apiKey: String? = null
    @Volatile private var baseUrl: String? = null

    private val deepLinkData = MutableStateFlow<DeepLinkData?>(null)
    @Volatile private var deferredResult = CompletableDeferred<DeepLinkData?>()

    /** Why the last deferred match failed, or null when it did not fail. */
    @Volatile var deferredError: DeferredError? = null
        private set

    /**
     * Keeps the API key and the link server's base URL, and starts the deferred match.
     * Call it once at app start; calling it again replaces the settings.
     */
    @JvmStatic
    fun init(context: Context, apiKey: String, baseUrl: String) {
        this.apiKey = apiKey
        this.baseUrl = baseUrl.trimEnd('/')
        val result = if (deferredResult.isCompleted) CompletableDeferred() else deferredResult
        deferredResult = result
        deferredError = null
        scope.launch { result.complete(matchDeferred(context.applicationContext)) }
    }

    /**
     * Reads the link that opened the app, as given in its Intent's data, and passes its data on
     * to [awaitDeepLinkData].
     */
    @JvmStatic
    fun handleDeepLink(uri: Uri) {
        val code = uri.lastPathSegment ?: return
        scope.launch {
            runCatching { request("GET", "/links/$code").toDeepLinkData() }
                .onSuccess { deepLinkData.value = it }
        }
    }

    /** Suspends until [handleDeepLink] has produced data, and returns the newest. */
    suspend fun awaitDeepLinkData(): DeepLinkData? = deepLinkData.filterNotNull().first()

    /**
     * Suspends until the first-launch deferred match started by [init] is known. Null when
     * nothing matched, on later launches, and on failure (see [deferredError]).
     */
    suspend fun awaitDeferredLinkData(): DeepLinkData? = deferredResult.await()

    /**
     * Creates a link on the server and returns its URL. Null values are left out of the request,
     * and every failure comes back as a failed Result.
     */
    suspend fun createLink(
        path: String,
        data: Map<String, Any>? = null,
        campaign: String? = null,
        linkType: String = "static",
        iosUrl: String? = null,
        androidUrl: String? = null,
        webUrl: String? = null,
        ogTitle: String? = null,
        ogDescription: String? = null,
        ogImageUrl: String? = null,
        channel: String? = null,
        feature: String? = null,
        tags: List<String>? = null,
        expiresAt: String? = null,
    ): Result<String> = runCatching {
        val body = JSONObject()
            .put("path", path)
            .putOpt("data", data?.let { JSONObject(it) })
            .putOpt("campaign", campaign)
            .put("link_type", linkType)
            .putOpt("ios_url", iosUrl)
            .putOpt("android_url", androidUrl)
            .putOpt("web_url", webUrl)
            .putOpt("og_title", ogTitle)
            .putOpt("og_description", ogDescription)
            .putOpt("og_image_url", ogImageUrl)
            .putOpt("channel", channel)
            .putOpt("feature", feature)
            .putOpt("tags", tags?.let { JSONArray(it) })
            .putOpt("expires_at", expiresAt)
        request("POST", "/links", body).getString("url")
    }

    /** Reports a payment to the server. Throws on any failure. */
    internal suspend fun trackPaymentInternal(args: PaymentInitiatedArgs): PaymentInitiatedResult {
        val body = JSONObject()
            .put("order_id", args.orderId)
            .put("amount", args.amount)
            .put("currency", args.currency)
            .putOpt("link_id", args.linkId)
            .putOpt("payment_method", args.paymentMethod)
            .putOpt("metadata", args.metadata?.let { JSONObject(it) })
        val answer = request("POST", "/payments", body)
        return PaymentInitiatedResult(
            success = answer.getBoolean("success"),
            paymentEventId = answer.getString("payment_event_id"),
        )
    }

    /**
     * On the app's first launch, asks the server for the link that was opened before the app was
     * installed. A retryable failure leaves the launch unmarked, so the next launch tries again.
     */
    private suspend fun matchDeferred(context: Context): DeepLinkData? {
        val prefs = context.getSharedPreferences("com.taldavo.sdk", Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_LAUNCHED, false)) return null
        val result = runCatching {
            val answer = request("POST", "/deferred/match", JSONObject(deviceInfo(context).toDictionary()))
            if (answer.getBoolean("matched")) answer.toDeepLinkData() else null
        }
        val error = result.exceptionOrNull()?.let(::deferredErrorOf)
        deferredError = error
        if (error?.retryable != true) prefs.edit().putBoolean(KEY_LAUNCHED, true).apply()
        return result.getOrNull()
    }

    private fun deferredErrorOf(e: Throwable): DeferredError {
        val status = (e as? HttpStatusException)?.status
        val code = when {
            e is SocketTimeoutException -> DeferredError.CODE_TIMEOUT
            status != null -> if (status >= 500) DeferredError.CODE_SERVER_ERROR else DeferredError.CODE_CLIENT_ERROR
            e is IOException -> DeferredError.CODE_NETWORK
            e is JSONException -> DeferredError.CODE_INVALID_RESPONSE
            else -> DeferredError.CODE_UNKNOWN
        }
        val retryable = code == DeferredError.CODE_TIMEOUT || code == DeferredError.CODE_NETWORK ||
            code == DeferredError.CODE_SERVER_ERROR
        return DeferredError(code, e.toString(), status, retryable)
    }

    private fun deviceInfo(context: Context): DeviceInfo {
        val metrics = context.resources.displayMetrics
        val locale = Locale.getDefault()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return DeviceInfo(
            os = "Android",
            osVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            screenDensity = metrics.density,
            language = locale.language,
            country = locale.country,
            timezone = TimeZone.getDefault().id,
            carrier = telephony?.networkOperatorName,
            networkType = null,
            appPackage = context.packageName,
            appVersion = packageInfo.versionName ?: "",
            appVersionCode = packageInfo.longVersionCode,
            sdkVersion = SDK_VERSION,
            sdkWrapper = null,
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
        )
    }

    private fun JSONObject.toDeepLinkData(): DeepLinkData {
        val params = optJSONObject("params") ?: JSONObject()
        return DeepLinkData(
            path = getString("path"),
            params = params.keys().asSequence().associateWith { params.getString(it) },
            shortCode = optString("short_code", null),
            linkId = if (has("link_id")) getInt("link_id") else null,
        )
    }

    private class HttpStatusException(val status: Int) : IOException("HTTP $status")

    /** Sends [body], if given, as JSON and returns the JSON answer. */
    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val base = checkNotNull(baseUrl) { "ViaLinkSDK.init has not been called" }
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("X-API-Key", apiKey)
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                if (status !in 200..299) throw HttpStatusException(status)
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }
}
