/*
 * Packages payment confirmation as a no-argument function object, so one object can serve as the
 * confirm handler and pass the repository, scope, user id, callback and all four states to
 * confirmPayment.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ConfirmPaymentCallback(
    private val repository: AccountEntitlementRepository,
    private val scope: CoroutineScope,
    private val selectedOrder: MutableState<MockOrder?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val userId: String,
    private val onEntitlementChanged: () -> Unit,
    private val current: MutableState<AccountEntitlement>,
    private val stage: MutableState<MockPaymentStage>,
) : () -> Unit {
    /**
     * The captured MutableState references are passed through as objects, so confirmPayment reads
     * and writes their current values at call time rather than values taken at construction.
     */
    override fun invoke() = confirmPayment(
        repository,
        scope,
        selectedOrder,
        busy,
        error,
        userId,
        onEntitlementChanged,
        current,
        stage,
    )
}
