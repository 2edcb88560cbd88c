package com.talsavo.app

/**
 * The membership purchase steps, shared by the membership panel and ConfirmPaymentCallback.
 */
internal enum class MockPaymentStage { PLANS, CONFIRM, SUCCESS }
