/*
 * Immutable keyword entry with an identifier, its text, and an enabled flag defaulting to true.
 */
package com.talsavo.app

data class CustomKeyword(val id: String, val text: String, val enabled: Boolean = true)
