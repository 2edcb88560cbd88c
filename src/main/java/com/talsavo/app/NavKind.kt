package com.talsavo.app

/**
 * Ordinals follow declaration order, so reordering changes any ordinal-based value.
 */
enum class NavKind {
    HOME, KEYWORDS, SETTINGS
}
