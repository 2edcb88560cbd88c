/*
 * Runs a mock membership purchase as a three-stage card. MembershipPanel keeps the stage, the
 * pending order, a busy flag and an error message in remembered state. Picking a plan asks the
 * repository for an order and moves to CONFIRM. Paying through confirmPayment writes the new
 * entitlement into the caller's current state and moves to SUCCESS. While a repository call runs,
 * the busy flag disables the plan cards and buttons, and a failure only fills the error text.
 * PlanCard draws one entry of membershipPlans.
 */
package com.talsavo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The two products AccountEntitlementRepository sells (ids carry the price in cents). */
private val membershipPlans = listOf(
    MembershipPlan(
        AccountEntitlementRepository.PRODUCT_MONTHLY, "月度会员", "¥4.90", "/ 月",
        "解锁自定义关键词，30 天内有效，到期后可再次开通。", "灵活",
    ),
    MembershipPlan(
        AccountEntitlementRepository.PRODUCT_LIFETIME, "终身会员", "¥19.90", "一次买断",
        "永久解锁自定义关键词等 Pro 功能，无需续费。", "推荐",
    ),
)

/**
 * Mock purchase: PLANS, then CONFIRM once createMockOrder made an order, then SUCCESS once the
 * payment is confirmed. Errors show through membershipErrorMessage and change nothing.
 */
@Composable
internal fun MembershipPanel(
    repository: AccountEntitlementRepository,
    userId: String,
    current: MutableState<AccountEntitlement>,
    onEntitlementChanged: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled if the panel leaves composition while a
    // call is still running.
    val scope = rememberCoroutineScope()
    // Held with remember rather than rememberSaveable, so a recreated activity starts back on
    // PLANS with no order.
    val stage = remember { mutableStateOf(MockPaymentStage.PLANS) }
    val selectedOrder = remember { mutableStateOf<MockOrder?>(null) }
    // Blocks a second tap from starting another order or payment while one is in flight.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AccountCard {
        Text("会员方案", color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text("模拟支付，不产生真实扣款。", color = muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        when (stage.value) {
            MockPaymentStage.PLANS -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                membershipPlans.forEach { plan ->
                    PlanCard(plan, enabled = !busy.value) {
                        // Set before launching, so the cards disable on the next frame, and any
                        // earlier error is cleared at the same time.
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // runCatching routes any exception from createMockOrder to onFailure,
                            // so a failed order leaves the stage on PLANS with a message.
                            runCatching { repository.createMockOrder(plan.id) }
                                .onSuccess {
                                    selectedOrder.value = it
                                    stage.value = MockPaymentStage.CONFIRM
                                }.onFailure { error.value = membershipErrorMessage(it) }
                            // Reset after either outcome, so the cards enable again whether or not
                            // an order was made.
                            busy.value = false
                        }
                    }
                }
            }
            // The let draws nothing for this stage when no order is held.
            MockPaymentStage.CONFIRM -> selectedOrder.value?.let { order ->
                val plan = membershipPlans.firstOrNull { it.id == order.productId }
                Text("确认订单", color = muted, style = MaterialTheme.typography.labelSmall)
                // Falls back to the raw product id when no plan matches. The amount is divided by
                // 100 and shown with two decimals, so 490 becomes "4.90", followed by the
                // currency.
                Text(
                    "${plan?.title ?: order.productId} · ${"%.2f".format(order.amountCents / 100.0)} ${order.currency}",
                    color = ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Going back drops the order and any error. The button is disabled while busy,
                    // so the stage cannot change under a running payment.
                    SecondaryButton("返回", Modifier.weight(0.55f), enabled = !busy.value) {
                        selectedOrder.value = null
                        error.value = null
                        stage.value = MockPaymentStage.PLANS
                    }
                    // The label switches to a progress text while busy. The click handler receives
                    // the same state holders that confirmPayment takes.
                    PrimaryButton(
                        if (busy.value) "正在支付…" else "确认支付",
                        Modifier.weight(1f),
                        enabled = !busy.value,
                        onClick = ConfirmPaymentCallback(
                            repository, scope, selectedOrder, busy, error, userId, onEntitlementChanged, current, stage,
                        ),
                    )
                }
            }
            MockPaymentStage.SUCCESS -> {
                // Reads current at render time, so it shows the entitlement as it stands when
                // SUCCESS is reached.
                Text("开通成功：${membershipText(current.value)}", color = greenStrong, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                // confirmPayment clears selectedOrder before moving to SUCCESS, so this only needs
                // to reset the stage for another purchase.
                SecondaryButton("完成", Modifier.fillMaxWidth()) { stage.value = MockPaymentStage.PLANS }
            }
        }
        // Sits outside the stage switch, so an error stays visible under the plans or under the
        // confirm buttons.
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            AuthMessage(it, isError = true)
        }
    }
}

@Composable
private fun PlanCard(plan: MembershipPlan, enabled: Boolean, onClick: () -> Unit) {
    // The whole card is the click target. With enabled false, clickable ignores taps while busy.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = surfaceAlt,
        border = BorderStroke(0.6.dp, lineStrong),
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Pill(plan.badge, active = true)
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(plan.price, color = brown, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.width(6.dp))
                Text(plan.priceNote, color = muted, style = MaterialTheme.typography.bodySmall)
            }
            Text(plan.description, color = bodyInk, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Pays the selected mock order. On success the new entitlement replaces current, the stage moves
 * to SUCCESS and onEntitlementChanged runs; on failure the stage and entitlement stay.
 */
internal fun confirmPayment(
    repository: AccountEntitlementRepository,
    scope: CoroutineScope,
    selectedOrder: MutableState<MockOrder?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    userId: String,
    onEntitlementChanged: () -> Unit,
    current: MutableState<AccountEntitlement>,
    stage: MutableState<MockPaymentStage>,
) {
    // Does nothing when no order is selected or a payment is already running. busy is set before
    // the launch, so repeated taps start at most one request.
    val order = selectedOrder.value ?: return
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { repository.completeMockPayment(order.orderId, userId) }
            .onSuccess {
                // The entitlement is written before the stage moves to SUCCESS, so the success
                // text reads the new value. onEntitlementChanged runs last, after local state is
                // consistent.
                current.value = it
                selectedOrder.value = null
                stage.value = MockPaymentStage.SUCCESS
                onEntitlementChanged()
            }.onFailure { error.value = membershipErrorMessage(it) }
        // Cleared after either outcome. On failure the order stays selected, so the user can retry
        // from CONFIRM.
        busy.value = false
    }
}
