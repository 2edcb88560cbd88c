package com.talsavo.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * amountCents is an integer minor-unit amount. Properties map to snake_case JSON keys.
 */
@Serializable
data class MockOrder(
    @SerialName("order_id") val orderId: String,
    @SerialName("product_id") val productId: String,
    val status: String,
    @SerialName("amount_cents") val amountCents: Int,
    val currency: String
)
