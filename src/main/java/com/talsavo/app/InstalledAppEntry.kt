/*
 * Pairs an app's display label with its package name.
 */
package com.talsavo.app

data class InstalledAppEntry(
    val label: String,
    val packageName: String
)
