package com.talsavo.app

internal data class CustomKeyword(val id: String, val text: String, val enabled: Boolean = true)
