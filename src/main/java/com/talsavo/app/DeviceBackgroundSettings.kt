/*
 * Opens system settings screens for exempting the app from battery optimization and
 * background-start restrictions, and reports whether the battery exemption is already granted.
 * Each opener builds an Intent and sends it through the private launch extension, which adds
 * FLAG_ACTIVITY_NEW_TASK and returns whether startActivity completed without throwing. That
 * boolean drives the fallback chains. Battery settings try the package-scoped request before the
 * general optimization list. Auto-start settings try manufacturer-specific activities before the
 * app details screen.
 */
package com.talsavo.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

internal object DeviceBackgroundSettings {
    fun openBatterySettings(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // When the app is already exempt, only the general optimization list is opened; a null
        // PowerManager counts as not exempt and falls through to the per-app request.
        if (powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true) {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).launch(context)
            return
        }
        val packageScoped = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // The general list is the fallback when the package-scoped request cannot be started; the
        // result of this second launch is ignored.
        if (!packageScoped.launch(context)) {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).launch(context)
        }
    }

    fun openAutoStartSettings(context: Context) {
        // Vendor auto-start managers, tried in order; falls back to the app details screen.
        val vendorComponents = when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
            "xiaomi", "redmi" -> listOf(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartActivity",
                ),
            )
            "huawei", "honor" -> listOf(
                ComponentName(
                    "",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
                ComponentName(
                    "",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
                ),
            )
            "oppo", "realme", "oneplus" -> listOf(
                ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                ),
                ComponentName(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity",
                ),
            )
            "vivo", "iqoo" -> listOf(
                ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                ),
                ComponentName(
                    "",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                ),
            )
            "meizu" -> listOf(
                ComponentName("", "com.meizu.safe.permission.SmartBGActivity"),
            )
            else -> emptyList()
        }
        // The first component that starts wins; a component absent on this device makes
        // startActivity throw, which launch turns into false so the next one is tried.
        for (component in vendorComponents) {
            if (Intent().setComponent(component).launch(context)) return
        }
        // Reached when the manufacturer matched no vendor list or every listed component failed to
        // start.
        openAppDetails(context)
    }

    /**
     * Serves as the last fallback for auto-start, so its launch result is discarded.
     */
    fun openAppDetails(context: Context) {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).launch(context)
    }

    /**
     * Same check as in openBatterySettings; returns false when the PowerManager service is
     * unavailable.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    /**
     * NEW_TASK is required because the context may not be an Activity; any exception from
     * startActivity becomes false instead of propagating to the caller.
     */
    private fun Intent.launch(context: Context): Boolean {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(this)
        }.isSuccess
    }
}
