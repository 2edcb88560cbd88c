package com.talsavo.app

/**
 * trialEndsAt is 0 while no trial runs (not started, or Pro). The trial starts at the first
 * recorded skip, so a trial not yet started can still automate; only an expired one stops it.
 */
data class AccessStatus(
    val kind: AccessKind,
    val trialEndsAt: Long,
    val entitlement: AccountEntitlement = AccountEntitlement(),
) {
    val canAutomate: Boolean
        get() = kind != AccessKind.TRIAL_EXPIRED
}
