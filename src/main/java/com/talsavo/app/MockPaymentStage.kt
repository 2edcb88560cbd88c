package com.talsavo.app

/**
 * File-private: only code in this file can refer to these stages.
 */
private enum class MockPaymentStage { PLANS, CONFIRM, SUCCESS }
