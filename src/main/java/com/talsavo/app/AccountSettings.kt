package com.talsavo.app

data class AccountSettings(
    val scanWindowSeconds: Int = 3,
    val customKeywords: List<CustomKeyword> = emptyList(),
    val whitelistPackages: Set<String> = emptySet(),
    val exactTextFirst: Boolean = true,
    val ignoreCase: Boolean = true,
)
