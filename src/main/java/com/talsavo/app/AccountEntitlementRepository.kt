/*
 * Fetches a user's paid entitlement and runs mock purchases through server RPC calls. Each JSON
 * reply is decoded into AccountEntitlement and written to AccountEntitlementStore, so later cached
 * reads need no network. refresh and completeMockPayment both end in that store write.
 * createMockOrder only returns the order, whose id the caller then passes to completeMockPayment.
 * Top-level helpers turn an expiry timestamp or a thrown error into user-facing Chinese text.
 */
package com.talsavo.app

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AccountEntitlementRepository(
    context: Context,
    private val client: SupabaseClient
) {
    private val appContext = context.applicationContext

    /**
     * A null userId falls back to the user last recorded as active; if none is recorded, the store
     * returns a default AccountEntitlement.
     */
    fun cached(userId: String?): AccountEntitlement =
        AccountEntitlementStore.read(appContext, userId ?: AccountEntitlementStore.activeUserId(appContext))

    fun cachedPro(userId: String?): Boolean = cached(userId).hasPaidEntitlement

    suspend fun refresh(userId: String): AccountEntitlement {
        val raw = client.rpcJsonWithFallback("get_my_entitlement")
        val dto = rpcJson.decodeFromString(EntitlementDto.serializer(), raw)
        val entitlement = dto.toModel()
        // The cache is keyed by the caller's userId, and this write also makes that user the
        // active one, which cached(null) later reads.
        AccountEntitlementStore.write(appContext, userId, entitlement)
        return entitlement
    }

    suspend fun createMockOrder(productId: String): MockOrder {
        // Any id other than the two product constants fails with
        // IllegalArgumentException("unknown_product") before a network call is made.
        require(productId == AccountEntitlementRepository.PRODUCT_MONTHLY || productId == AccountEntitlementRepository.PRODUCT_LIFETIME) { "unknown_product" }
        val params = buildJsonObject { put("p_product_id", productId) }.toString()
        val raw = client.rpcJsonWithFallback("create_mock_order", params)
        return rpcJson.decodeFromString(MockOrder.serializer(), raw)
    }

    suspend fun completeMockPayment(orderId: String, userId: String): AccountEntitlement {
        val params = buildJsonObject { put("p_order_id", orderId) }.toString()
        val raw = client.rpcJsonWithFallback("complete_mock_payment", params)
        val dto = rpcJson.decodeFromString(EntitlementDto.serializer(), raw)
        val entitlement = dto.toModel()
        AccountEntitlementStore.write(appContext, userId, entitlement)
        return entitlement
    }

    /**
     * syncedAt is stamped from the device clock at decode time; it is not taken from the server
     * reply.
     */
    private fun EntitlementDto.toModel(): AccountEntitlement {
        return AccountEntitlement(
            hasPaidEntitlement = hasPaidEntitlement,
            entitlementType = entitlementType,
            expiresAt = expiresAt,
            hasLifetime = hasLifetime,
            syncedAt = System.currentTimeMillis()
        )
    }

    companion object {
        const val PRODUCT_MONTHLY = "monthly_490"
        const val PRODUCT_LIFETIME = "lifetime_1990"

        /**
         * ignoreUnknownKeys lets decoding skip reply fields the models do not declare.
         * explicitNulls = false lets a missing nullable field decode as null.
         */
        private val rpcJson = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}

/**
 * A null or blank value means no expiry and yields the permanent-validity label. Otherwise the
 * offset timestamp is shown in the device's time zone, and text that fails to parse is returned
 * unchanged.
 */
fun entitlementExpiryText(raw: String?): String {
    if (raw.isNullOrBlank()) return "永久有效"
    return runCatching {
        OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm"))
    }.getOrDefault(raw)
}

/**
 * The first matching branch wins, so a message containing both jwt and timeout gets the login
 * message. Matching is case-insensitive against the exception message. Any other non-blank message
 * is echoed after a mock-payment-failed prefix, and an empty one gets a generic retry text.
 */
fun membershipErrorMessage(error: Throwable): String {
    val text = error.message.orEmpty()
    return when {
        text.contains("mock_payments_disabled", ignoreCase = true) ->
            "模拟支付尚未在服务端开启，请先启用测试开关。"
        text.contains("lifetime_already_active", ignoreCase = true) ->
            "当前账号已是终身会员，无需重复购买。"
        text.contains("product_not_purchasable", ignoreCase = true) ->
            "该商品当前不可购买，请稍后重试。"
        text.contains("authentication_required", ignoreCase = true) ||
            text.contains("jwt", ignoreCase = true) ->
            "登录状态已失效，请重新登录账号。"
        text.contains("payment_amount_mismatch", ignoreCase = true) ->
            "支付金额校验失败，订单未开通权益。"
        // This phrase must appear in the exception text as thrown. It is checked before the
        // generic connection checks below, so it gets its own message.
        text.contains("所有账号服务器入口均不可用", ignoreCase = true) ->
            "账号服务器连接失败，已尝试主用和备用入口，请切换网络后重试。"
        text.contains("Failed to connect", ignoreCase = true) ||
            text.contains("timeout", ignoreCase = true) ||
            text.contains("Unable to resolve host", ignoreCase = true) ->
            "无法连接账号服务器，请检查网络后重试。"
        text.isNotBlank() -> "模拟支付失败：$text"
        else -> "操作失败，请稍后重试。"
    }
}
