/*
 * Serializable account entitlement; every field has a default, so absent JSON keys decode as
 * unpaid, free, non-lifetime and without expiry.
 */
package com.talsavo.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementDto(
    @SerialName("has_paid_entitlement") val hasPaidEntitlement: Boolean = false,
    @SerialName("entitlement_type") val entitlementType: String = "free",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("has_lifetime") val hasLifetime: Boolean = false
)
