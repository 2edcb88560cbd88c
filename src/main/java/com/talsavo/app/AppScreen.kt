/*
 * Enumerates the four screens the app navigates between.
 */
package com.talsavo.app

enum class AppScreen {
    HOME,
    KEYWORDS,
    SETTINGS,
    GUIDE,
}
