package com.talsavo.app

/**
 * Generated equals and hashCode include the full snapshot text.
 */
data class RecognitionDiagnostic(
    val packageName: String,
    val timestamp: Long,
    val snapshot: String
)
