/*
 * Stand-in for the app's hosted account backend: Supabase GoTrue Auth (/auth/v1/...) and the app's
 * Postgres RPCs (/rest/v1/rpc/...). It is not the real service: users, sessions and state live in
 * memory on one loopback port, nothing is secured beyond what the app's flows need, and mail only
 * lands in [AccountServer.outbox] and on stdout.
 */
package com.talsavo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves one request at a time on the JDK server's dispatcher thread, so the state needs no locks;
 * only [outbox] is read from other threads.
 */
open class AccountServer(val port: Int = 54321) {
    data class Mail(val to: String, val kind: String, val code: String?, val link: String?, val text: String)

    private class Fail(val status: Int, val body: JsonObject) : Exception()

    private class Order(val user: User, val product: String, var paid: Boolean = false)

    private class User(val email: String) {
        val id = UUID.randomUUID().toString()
        val createdAt: Instant = Instant.now()
        var password: String? = null
        var confirmedAt: Instant? = null
        var code: String? = null
        var settings = JsonObject(emptyMap())
        val events = mutableSetOf<String>()
        var total = 0
        var monthly = 0
        var month = ""
        var trialStart: Instant? = null
        var paidUntil: Instant? = null
        var lifetime = false
    }

    private class Session(val user: User, val access: String, val refresh: String)

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableListOf<Session>()
    private val orders = mutableMapOf<String, Order>()
    private val mails = CopyOnWriteArrayList<Mail>()
    private val random = SecureRandom()
    private var http: HttpServer? = null

    /** Snapshot, newest last. */
    val outbox: List<Mail> get() = mails.toList()

    /** Billing answers unpaid unless test code overrides this. */
    protected open val mockPaymentsEnabled: Boolean get() = false

    fun start(): AccountServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val p = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to route(ex.requestMethod + " " + ex.requestURI.path.removePrefix("/auth/v1"), p, q, bearer)
        } catch (e: Fail) {
            e.status to e.body
        } catch (e: Exception) {
            // Never 5xx: the app moves on to its backup endpoints on those.
            400 to obj("message" to e.toString())
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(if (body == null) 204 else status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, p: JsonObject, q: Map<String, String>, bearer: String?): JsonObject? = when {
        call == "POST /" || call == "POST /otp" -> {
            val email = p.str("email").lowercase()
            val user = users[email] ?: if (p["create_user"]?.jsonPrimitive?.contentOrNull == "true") {
                User(email).also { users[email] = it }
            } else {
                throw authError(422, "otp_disabled", "Signups not allowed for otp")
            }
            user.code = "%06d".format(random.nextInt(1_000_000))
            mail(Mail(email, "otp", user.code, null, "To $email: your sign-in code is ${user.code}"))
            obj()
        }
        call == "POST /token" && q["grant_type"] == "password" -> {
            val user = users[p.str("email").lowercase()]
            if (user == null || user.password != p.str("password")) {
                throw authError(400, "invalid_credentials", "Invalid login credentials")
            }
            session(user)
        }
        call == "POST /token" && q["grant_type"] == "refresh_token" -> {
            val old = sessions.find { it.refresh == p.str("refresh_token") }
                ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            sessions.remove(old)
            session(old.user)
        }
        call == "POST /verify" -> {
            val user = users[p.str("email").lowercase()]
            if (user?.code == null || user.code != p["token"]?.jsonPrimitive?.contentOrNull) {
                throw authError(403, "otp_expired", "Token has expired or is invalid")
            }
            user.code = null
            user.confirmedAt = user.confirmedAt ?: Instant.now()
            session(user)
        }
        call == "POST /recover" -> {
            users[p.str("email").lowercase()]?.let { user ->
                val s = session(user)
                val link = (q["redirect_to"] ?: "http://127.0.0.1:$port") + "#" +
                    listOf("access_token", "expires_at", "expires_in", "refresh_token", "token_type")
                        .joinToString("&") { "$it=${s[it]!!.jsonPrimitive.content}" } + "&type=recovery"
                mail(Mail(user.email, "recovery", null, link, "To ${user.email}: reset your password at $link"))
            }
            obj()
        }
        call == "GET /user" -> userJson(auth(bearer).user)
        call == "PUT /user" -> {
            val user = auth(bearer).user
            p["password"]?.jsonPrimitive?.contentOrNull?.let {
                if (it.length < 6) {
                    throw authError(
                        422, "weak_password", "Password should be at least 6 characters.",
                        "weak_password" to obj("reasons" to JsonArray(listOf(JsonPrimitive("length")))),
                    )
                }
                user.password = it
            }
            userJson(user)
        }
        call == "POST /logout" -> {
            sessions.remove(auth(bearer))
            null
        }
        call.startsWith("POST /rest/v1/rpc/") -> rpc(call.substringAfterLast('/'), auth(bearer).user, p)
        else -> throw Fail(404, obj("message" to "Not found: $call"))
    }

    private fun rpc(name: String, user: User, p: JsonObject): JsonObject {
        val now = Instant.now()
        val month = monthOf(now)
        if (user.month != month) {
            user.month = month
            user.monthly = 0
        }
        when (name) {
            "get_my_account_state" -> Unit
            "save_my_account_settings" -> user.settings = p["p_settings"]!!.jsonObject
            "record_my_skip_v2" -> {
                val at = minOf(Instant.parse(p.str("p_occurred_at")), now)
                if (user.events.add(p.str("p_client_event_id"))) {
                    user.total++
                    if (monthOf(at) == month) user.monthly++
                    if (user.trialStart == null && !paid(user, now)) user.trialStart = at
                }
            }
            // Like the app's own clearLogs, the counters and the trial stay.
            "clear_my_skip_events" -> user.events.clear()
            "get_my_entitlement" -> return entitlement(user, now)
            "create_mock_order" -> {
                val product = p.str("p_product_id")
                val cents = PRODUCTS[product] ?: throw rpcError("product_not_purchasable")
                if (user.lifetime) throw rpcError("lifetime_already_active")
                val id = UUID.randomUUID().toString()
                orders[id] = Order(user, product)
                return obj("order_id" to id, "product_id" to product, "status" to "pending", "amount_cents" to cents, "currency" to "CNY")
            }
            "complete_mock_payment" -> {
                if (!mockPaymentsEnabled) throw rpcError("mock_payments_disabled")
                val order = orders[p.str("p_order_id")]?.takeIf { it.user == user } ?: throw rpcError("order_not_found")
                if (!order.paid) {
                    order.paid = true
                    if (order.product == "lifetime_1990") {
                        user.lifetime = true
                    } else {
                        user.paidUntil = maxOf(user.paidUntil ?: now, now).atOffset(ZoneOffset.UTC).plusMonths(1).toInstant()
                    }
                }
                return entitlement(user, now)
            }
            else -> throw Fail(404, obj("message" to "Could not find the function public.$name"))
        }
        return obj(
            "settings" to user.settings,
            "trial_started_at" to user.trialStart?.toString(),
            "trial_ends_at" to user.trialStart?.plusMillis(TRIAL_MS)?.toString(),
            "total_skips" to user.total,
            "monthly_skips" to user.monthly,
            "stats_month" to month,
        )
    }

    private fun paid(user: User, now: Instant) = user.lifetime || user.paidUntil?.isAfter(now) == true

    private fun entitlement(user: User, now: Instant): JsonObject {
        val paid = paid(user, now)
        return obj(
            "has_paid_entitlement" to paid,
            "entitlement_type" to if (user.lifetime) "lifetime" else if (paid) "monthly" else "free",
            "expires_at" to user.paidUntil?.takeIf { paid && !user.lifetime }?.toString(),
            "has_lifetime" to user.lifetime,
        )
    }

    private fun session(user: User): JsonObject {
        val s = Session(user, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        sessions.add(s)
        return obj(
            "access_token" to s.access,
            "token_type" to "bearer",
            "expires_in" to 3600,
            "expires_at" to Instant.now().epochSecond + 3600,
            "refresh_token" to s.refresh,
            "user" to userJson(user),
        )
    }

    private fun userJson(user: User) = obj(
        "id" to user.id,
        "aud" to "authenticated",
        "role" to "authenticated",
        "email" to user.email,
        "email_confirmed_at" to user.confirmedAt?.toString(),
        "created_at" to user.createdAt.toString(),
        "app_metadata" to obj("provider" to "email"),
        "user_metadata" to obj(),
    )

    private fun auth(bearer: String?) = sessions.find { it.access == bearer }
        ?: throw authError(401, "bad_jwt", "invalid JWT: unknown or missing bearer token")

    private fun mail(mail: Mail) {
        mails.add(mail)
        println(mail.text)
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull ?: throw rpcError("$key is required")

    private fun monthOf(at: Instant) = at.atZone(SHANGHAI).let { "${it.year}-${it.monthValue}" }

    private fun authError(status: Int, code: String, msg: String, vararg extra: Pair<String, Any?>) =
        Fail(status, obj("code" to status, "error_code" to code, "msg" to msg, "message" to msg, *extra))

    private fun rpcError(message: String) = Fail(400, obj("code" to "P0001", "message" to message))

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(
        pairs.associate { (key, value) ->
            key to when (value) {
                null -> JsonNull
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    private companion object {
        val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
        const val TRIAL_MS = 3 * 24 * 60 * 60 * 1000L
        val PRODUCTS = mapOf("monthly_490" to 490, "lifetime_1990" to 1990)
    }
}

/** Runs the stand-in on its own: optional argument the port (default 54321). */
fun main(args: Array<String>) {
    val server = AccountServer(args.firstOrNull()?.toInt() ?: 54321).start()
    println("Account server stand-in on http://127.0.0.1:${server.port}")
}
