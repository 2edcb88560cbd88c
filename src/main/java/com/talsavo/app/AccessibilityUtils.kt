/*
 * Tells whether the user has turned on this app's ad-skip accessibility service, by reading the
 * system setting that lists enabled services.
 */
package com.talsavo.app

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AccessibilityUtils {
    /**
     * True when the system's list of enabled accessibility services holds AdSkipAccessibilityService.
     */
    fun isServiceEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        val own = ComponentName(context, AdSkipAccessibilityService::class.java)
        // The setting holds flattened component names separated by ':'. Each is parsed and
        // compared as a ComponentName, so short and full class-name spellings of the same service
        // both match.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == own }
    }
}
