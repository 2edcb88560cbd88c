package com.talsavo.app

/**
 * The account state the server returns. Trial times are epoch milliseconds, null when the server
 * has none; statsMonth is the server's "year-month" bucket of monthlySkips.
 */
data class AccountCloudState(
    val settings: AccountSettings,
    val settingsConfigured: Boolean,
    val trialStartedAt: Long?,
    val trialEndsAt: Long?,
    val totalSkips: Int,
    val monthlySkips: Int,
    val statsMonth: String?,
)
