package com.talsavo.app

/**
 * The defaults are a free account with no expiry; syncedAt is 0 until a server answer is stored.
 */
data class AccountEntitlement(
    val hasPaidEntitlement: Boolean = false,
    val entitlementType: String = "free",
    val expiresAt: String? = null,
    val hasLifetime: Boolean = false,
    val syncedAt: Long = 0L,
)
