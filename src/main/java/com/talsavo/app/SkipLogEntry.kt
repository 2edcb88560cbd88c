package com.talsavo.app

/**
 * One recorded skip. id is the record time in milliseconds; clientEventId ties the entry to its
 * pending cloud event and is blank for entries from before it existed.
 */
data class SkipLogEntry(
    val id: Long,
    val packageName: String,
    val appName: String,
    val keyword: String,
    val timestamp: Long,
    val clientEventId: String,
)
