/*
 * Holds an account's scan window, custom keywords, whitelisted packages and two matching flags,
 * all with defaults.
 */
package com.talsavo.app

data class AccountSettings(
    val scanWindowSeconds: Int = PreferencesRepository.DEFAULT_SCAN_WINDOW_SECONDS,
    val customKeywords: List<CustomKeyword> = emptyList(),
    val whitelistPackages: Set<String> = emptySet(),
    val exactTextFirst: Boolean = true,
    val ignoreCase: Boolean = true,
)
