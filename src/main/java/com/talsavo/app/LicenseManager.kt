/*
 * Decides a user's access level from a paid entitlement first and, failing that, from a trial
 * window kept in SharedPreferences. It also formats the time left in a trial. readStatus reads the
 * same trial keys that startTrialIfNeeded writes, so both calls must be given the same prefs
 * instance.
 */
package com.talsavo.app

import android.content.Context
import android.content.SharedPreferences
import io.github.jan.supabase.auth.auth

object LicenseManager {
    const val KEY_TRIAL_STARTED_AT = "trial_started_at"
    /**
     * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000.
     */
    const val TRIAL_DURATION_MS = 3 * 24 * 60 * 60 * 1000L

    fun readStatus(context: Context, prefs: SharedPreferences, now: Long = System.currentTimeMillis()): AccessStatus {
        val authUserId = SupabaseProvider.clientOrNull()?.auth?.currentUserOrNull()?.id
        // A signed-in Supabase user wins; otherwise the id remembered by AccountEntitlementStore
        // is used.
        val activeUserId = authUserId ?: AccountEntitlementStore.activeUserId(context)
        val paid = AccountEntitlementStore.read(context, activeUserId)
        if (paid.hasPaidEntitlement) {
            return AccessStatus(AccessKind.PRO, 0L, paid)
        }

        val startedAt = prefs.getLong(KEY_TRIAL_STARTED_AT, 0L)
        // Zero, the default when the key is absent, or a negative value means no trial was ever
        // recorded.
        if (startedAt <= 0L) {
            return AccessStatus(AccessKind.TRIAL_NOT_STARTED, 0L, paid)
        }
        // A stored end time is only trusted if it lies after the start time.
        val endsAt = prefs.getLong("trial_ends_at", 0L).takeIf { it > startedAt }
            ?: (startedAt + TRIAL_DURATION_MS)
        // The end instant itself already counts as expired.
        val kind = if (now < endsAt) AccessKind.TRIAL_ACTIVE else AccessKind.TRIAL_EXPIRED
        return AccessStatus(kind, endsAt, paid)
    }

    fun remainingText(trialEndsAt: Long, now: Long = System.currentTimeMillis()): String {
        val remainingMs = (trialEndsAt - now).coerceAtLeast(0L)
        if (remainingMs <= 0L) return "体验已结束"

        // Example: 1501 minutes left gives 1 day, (1501 % 1440) / 60 = 1 hour and 1501 % 60 = 1
        // minute.
        val totalMinutes = remainingMs / 60_000L
        // Reached when under 60 seconds remain, because the division truncates.
        if (totalMinutes <= 0L) return "剩余不足 1 分钟"

        val days = totalMinutes / (24L * 60L)
        val hours = (totalMinutes % (24L * 60L)) / 60L
        val minutes = totalMinutes % 60L

        return when {
            days > 0L -> "剩余 ${days}天 ${hours}小时 ${minutes}分"
            hours > 0L -> "剩余 ${hours}小时 ${minutes}分"
            else -> "剩余 ${minutes}分"
        }
    }

    fun startTrialIfNeeded(prefs: SharedPreferences, now: Long = System.currentTimeMillis()) {
        // Only the first call records a start, so repeated calls cannot restart or extend the
        // trial.
        if (prefs.getLong(KEY_TRIAL_STARTED_AT, 0L) > 0L) return
        prefs.edit()
            .putLong(KEY_TRIAL_STARTED_AT, now)
            .putLong("trial_ends_at", now + TRIAL_DURATION_MS)
            .apply()
    }
}
