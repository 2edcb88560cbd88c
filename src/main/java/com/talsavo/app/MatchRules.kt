/*
 * Holds two text-matching flags, exactTextFirst and ignoreCase, both true by default.
 */
package com.talsavo.app

data class MatchRules(
    val exactTextFirst: Boolean = true,
    val ignoreCase: Boolean = true,
)
