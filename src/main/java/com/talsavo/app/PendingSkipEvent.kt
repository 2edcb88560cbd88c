package com.talsavo.app

/**
 * Data-class equality compares every field, including clientEventId and occurredAt.
 */
data class PendingSkipEvent(val clientEventId: String, val packageName: String, val appName: String, val keyword: String, val occurredAt: Long)
