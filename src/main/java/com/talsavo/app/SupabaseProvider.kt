/*
 * Configures the account server client and makes raw HTTP calls to that server. SupabaseProvider
 * holds the server URL, key and redirect, and builds the client lazily once it is configured.
 * rpcJsonWithFallback takes the client's session token and passes it to postRpc, trying each
 * endpoint in turn until one answers. sendEmailOtp posts an email code request on its own
 * connection. authErrorMessage turns the exceptions these calls throw into user-facing text.
 */
package com.talsavo.app

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Last endpoint in rpcJsonWithFallback's list; distinct() drops it if it repeats an earlier entry.
 */
private const val DIRECT_SUPABASE_URL = ""
/**
 * Second endpoint tried by rpcJsonWithFallback, after SERVER_URL fails with a retryable error.
 */
private const val BACKUP_SUPABASE_URL = "https://backup-endpoint.example"

/**
 * The account server client. SERVER_URL and SERVER_ANON_KEY are the app's one server setting; here
 * they name the account server stand-in on this machine (stubs/account-server). Auth redirects
 * (password reset) come back as redirectUrl, which AuthActivity's intent filter receives.
 */
object SupabaseProvider {
    const val SERVER_URL = "http://127.0.0.1:54321"
    const val SERVER_ANON_KEY = "talsavo-local-anon-key"
    const val redirectUrl = "talsavo://auth-callback"

    /**
     * Gates both clientOrNull and sendEmailOtp, so a blank URL or key stops any network call.
     */
    val isConfigured: Boolean
        get() = SERVER_URL.isNotBlank() && SERVER_ANON_KEY.isNotBlank()

    /**
     * Built on first access, and only reached through clientOrNull after the isConfigured check;
     * scheme and host match redirectUrl, so auth callbacks reach this client.
     */
    private val client: SupabaseClient by lazy {
        createSupabaseClient(SERVER_URL, SERVER_ANON_KEY) {
            install(Auth) {
                scheme = "talsavo"
                host = "auth-callback"
            }
        }
    }

    /**
     * Callers must handle null, which means the server setting is incomplete.
     */
    fun clientOrNull(): SupabaseClient? = if (isConfigured) client else null
}

/**
 * Calls a server RPC function with a JSON body string and returns the raw response body. Fails
 * with authentication_required before any request if no session is active.
 */
suspend fun SupabaseClient.rpcJsonWithFallback(
    function: String,
    parameters: String = "{}",
): String = withContext(Dispatchers.IO) {
    val token = auth.currentSessionOrNull()?.accessToken
        ?: throw IllegalStateException("authentication_required")
    // Endpoints are tried in order; only retryable failures move on to the next one.
    val endpoints = listOf(
        SupabaseProvider.SERVER_URL.trimEnd(*charArrayOf()),
        BACKUP_SUPABASE_URL,
        DIRECT_SUPABASE_URL,
    ).distinct()
    // Keeps the latest failure so the final exception carries its message and cause.
    var lastError: Throwable? = null

    // Example: SERVER_URL answers 503, which is retryable, so the backup is tried; a 401 there is
    // not retryable and is rethrown at once, and no later endpoint is tried.
    endpoints.forEach { endpoint ->
        try {
            // Because forEach is inline, this labelled return leaves the whole withContext block
            // with the first successful body.
            return@withContext postRpc(endpoint, function, parameters, token)
        } catch (error: RpcEndpointException) {
            lastError = error
            if (!error.retryable) throw error
        } catch (error: Exception) {
            lastError = error
        }
    }

    throw IllegalStateException(
        "所有账号服务器入口均不可用：" + (lastError?.message ?: ""),
        lastError,
    )
}

/**
 * Asks the server to email a one-time code, creating the user if needed, with redirectUrl for the
 * emailed link. A non-2xx reply throws IllegalStateException with the server's text.
 */
suspend fun sendEmailOtp(email: String) = withContext(Dispatchers.IO) {
    if (!SupabaseProvider.isConfigured) throw IllegalStateException("")
    val endpoint = SupabaseProvider.SERVER_URL.trimEnd(*charArrayOf())
    val connection = URL(endpoint + "").openConnection() as HttpURLConnection
    connection.apply {
        requestMethod = "POST"
        connectTimeout = 15_000
        readTimeout = 15_000
        doOutput = true
        setRequestProperty("apikey", "")
        setRequestProperty("Authorization", "")
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    try {
        JSONObject()
            .put("email", email.trim())
            .put("create_user", true)
            .put("redirect_to", SupabaseProvider.redirectUrl)
            .toString()
            .let { connection.outputStream.use { output -> output.write(it.toByteArray()) } }

        val status = connection.responseCode
        if (status !in 200..299) {
            // errorStream can be null on an error status, so the input stream is read instead.
            val raw = (connection.errorStream ?: connection.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A JSON body gives msg, then message; a non-JSON body falls back to the raw text.
            // Example: {"msg":"x"} gives "x", and a plain "Bad gateway" body stays as is.
            val message = runCatching {
                JSONObject(raw).let { json -> json.optString("msg").ifBlank { json.optString("message") } }
            }.getOrDefault(raw)
            throw IllegalStateException(message.ifBlank { "发送验证码失败（HTTP $status" })
        }
    } finally {
        // Runs on success and on every throw, so no connection is left open.
        connection.disconnect()
    }
}

/**
 * Matches case-insensitively against the exception message, and the first branch that matches
 * decides the text, so the order of branches matters.
 */
fun authErrorMessage(error: Throwable, includeRaw: Boolean = false): String {
    val raw = error.message.orEmpty()
    return when {
        raw.contains("Invalid login credentials", ignoreCase = true) -> ""
        raw.contains("Email not confirmed", ignoreCase = true) -> ""
        raw.contains("Token has expired", ignoreCase = true) ||
            raw.contains("otp_expired", ignoreCase = true) -> "验证码无效或已过期，请重新发送。"
        raw.contains("Signups not allowed", ignoreCase = true) -> "当前账号服务未开启邮箱注册。"
        raw.contains("User already registered", ignoreCase = true) -> "该邮箱已经注册，请直接登录。"
        raw.contains("Password should be", ignoreCase = true) ||
            raw.contains("weak password", ignoreCase = true) -> "密码强度不足，请使用至少 8 位字符。"
        raw.contains("email rate limit", ignoreCase = true) ||
            raw.contains("over_email_send_rate_limit", ignoreCase = true) ||
            raw.contains("rate limit", ignoreCase = true) ||
            raw.contains("too many", ignoreCase = true) ||
            raw.contains("security purposes", ignoreCase = true) -> "验证码发送过于频繁，请稍后再试。"
        raw.contains("error sending", ignoreCase = true) ||
            raw.contains("failed to send", ignoreCase = true) ||
            raw.contains("", ignoreCase = true) -> "邮件服务暂时无法发送验证码，请检查 Supabase SMTP 配置。"
        raw.contains("Failed to connect", ignoreCase = true) ||
            raw.contains("timeout", ignoreCase = true) ||
            raw.contains("connection closed", ignoreCase = true) ||
            raw.contains("SSL", ignoreCase = true) ||
            raw.contains("handshake", ignoreCase = true) ||
            raw.contains("Unable to resolve host", ignoreCase = true) -> ""
        raw.isBlank() -> "操作失败，请稍后重试。"
        includeRaw -> "" + raw.take(180)
        else -> "操作失败，请稍后重试。"
    }
}

/**
 * Posts parameters to endpoint/rest/v1/rpc/function with the bearer token. It uses a shorter
 * connect timeout than read timeout, so an unreachable endpoint fails quickly and the fallback
 * moves on.
 */
private fun postRpc(endpoint: String, function: String, parameters: String, token: String): String {
    val connection = URL(endpoint + "/rest/v1/rpc/" + function).openConnection() as HttpURLConnection
    connection.apply {
        requestMethod = "POST"
        connectTimeout = 7_000
        readTimeout = 15_000
        doOutput = true
        useCaches = false
        setRequestProperty("apikey", "")
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
    }

    try {
        connection.outputStream.use { it.write(parameters.toByteArray()) }
        val status = connection.responseCode
        // A 2xx reply is read from inputStream and any other status from errorStream; a missing
        // stream becomes an empty string.
        val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            val message = runCatching {
                JSONObject(raw).let { json -> json.optString("message").ifBlank { json.optString("details") } }
            }.getOrDefault(raw)
            // The flag is true for 408, 429 and 5xx, and rpcJsonWithFallback reads it as
            // retryable. Example: a 404 gives false, so the caller rethrows instead of trying the
            // next endpoint.
            throw RpcEndpointException(message.ifBlank { "HTTP $status" }, status == 408 || status == 429 || status >= 500)
        }
        // The body is returned unparsed; callers decode the JSON themselves.
        return raw
    } finally {
        connection.disconnect()
    }
}
