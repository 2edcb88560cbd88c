/*
 * Keeps a signed-in user's account state in step with Supabase RPCs and mirrors each reply into
 * local preferences. Every public call checks that the user is still the current one, calls an
 * RPC, parses the JSON reply into AccountCloudState, and writes it locally only if the current
 * user is still the same afterwards. Settings saves and pending-skip uploads each hold a mutex
 * kept in the companion object, so every instance shares them. A settings revision number lets a
 * save tell whether local settings changed during the network call.
 */
package com.talsavo.app

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountStateRepository(
    context: Context,
    private val client: SupabaseClient,
    private val preferences: PreferencesRepository = PreferencesRepository(context),
) {
    private val appContext = context.applicationContext

    /**
     * The user is checked again after the RPC because the account can switch while it waits; a
     * stale result is still returned but not stored.
     */
    suspend fun refresh(userId: String): AccountCloudState = withContext(Dispatchers.IO) {
        requireCurrentUser(userId)
        val state = parseCloudState(client.rpcJsonWithFallback("get_my_account_state"))
        if (PreferencesRepository.currentUserId(appContext) == userId) {
            preferences.applyCloudState(userId, state)
        }
        state
    }

    /**
     * Holds settingsMutex for the whole round trip, so two saves cannot interleave their revision
     * checks and clean marks.
     */
    suspend fun saveSettings(
        userId: String,
        revision: Long,
        settings: AccountSettings,
    ): AccountCloudState = settingsMutex.withLock {
        requireCurrentUser(userId)
        val state = parseCloudState(
            client.rpcJsonWithFallback(
                "save_my_account_settings",
                JSONObject().put("p_settings", settings.toJson()).toString(),
            ),
        )
        if (PreferencesRepository.currentUserId(appContext) == userId) {
            // Local settings changed while saving: keep them and only take usage data from the cloud.
            if (preferences.settingsRevision() == revision) {
                preferences.applyCloudState(userId, state)
                // Reached only when the revision is unchanged, for example 5 sent and still 5.
                // Passing that same revision ties the clean mark to what the cloud now holds.
                preferences.markSettingsClean(revision)
            } else {
                preferences.applyCloudUsageAndLogs(userId, state)
            }
        }
        state
    }

    suspend fun clearSkipEvents(userId: String): AccountCloudState = withContext(Dispatchers.IO) {
        requireCurrentUser(userId)
        val state = parseCloudState(client.rpcJsonWithFallback("clear_my_skip_events"))
        if (PreferencesRepository.currentUserId(appContext) == userId) {
            preferences.applyCloudState(userId, state)
        }
        state
    }

    /**
     * Events are sent one at a time, and the user is checked before each one, so a switch stops
     * the loop with account_changed. A failing RPC throws and leaves that event and later ones
     * pending.
     */
    suspend fun syncPendingSkips(userId: String) = skipMutex.withLock {
        withContext(Dispatchers.IO) {
            requireCurrentUser(userId)
            preferences.pendingSkipEvents(userId).forEach { event ->
                requireCurrentUser(userId)
                val state = parseCloudState(
                    client.rpcJsonWithFallback(
                        "record_my_skip_v2",
                        JSONObject()
                            .put("p_client_event_id", event.clientEventId)
                            .put("p_occurred_at", Instant.ofEpochMilli(event.occurredAt).toString())
                            .toString(),
                    ),
                )
                // Removed only after the RPC reply is parsed, and even if the user has since
                // changed, because the server call already went through.
                preferences.removePendingSkip(event.clientEventId, userId)
                if (PreferencesRepository.currentUserId(appContext) == userId) {
                    preferences.applyCloudState(userId, state)
                }
            }
        }
    }

    /**
     * Throws rather than returning, so no caller goes on to write one user's cloud data under
     * another account.
     */
    private fun requireCurrentUser(userId: String) {
        if (PreferencesRepository.currentUserId(appContext) != userId) {
            throw IllegalStateException("account_changed")
        }
    }

    private fun AccountSettings.toJson(): JSONObject = JSONObject()
        .put("scan_window_seconds", scanWindowSeconds)
        .put("exact_text_first", exactTextFirst)
        .put("ignore_case", ignoreCase)

    companion object {
        // Companion-level locks serialize calls across all repository instances, not just within
        // one.
        private val settingsMutex = Mutex()
        private val skipMutex = Mutex()

        private fun parseCloudState(raw: String): AccountCloudState {
            val root = JSONObject(raw)
            val settings = root.optJSONObject("settings") ?: JSONObject()
            // True if any one of the three keys is present, so an empty or missing settings object
            // reports false even though defaults are filled in below.
            val settingsConfigured = settings.has("scan_window_seconds") ||
                settings.has("exact_text_first") ||
                settings.has("ignore_case")
            // Out-of-range values are clamped rather than rejected: a scan window outside MIN..MAX
            // is pulled to the nearest bound, and a monthly_skips of -3 becomes 0.
            return AccountCloudState(
                settings = AccountSettings(
                    scanWindowSeconds = settings.optInt("scan_window_seconds", PreferencesRepository.DEFAULT_SCAN_WINDOW_SECONDS)
                        .coerceIn(PreferencesRepository.MIN_SCAN_WINDOW_SECONDS, PreferencesRepository.MAX_SCAN_WINDOW_SECONDS),
                    exactTextFirst = settings.optBoolean("exact_text_first", true),
                    ignoreCase = settings.optBoolean("ignore_case", true),
                ),
                settingsConfigured = settingsConfigured,
                trialStartedAt = root.optString("trial_started_at").parseInstant(),
                trialEndsAt = root.optString("trial_ends_at").parseInstant(),
                totalSkips = root.optLong("total_skips", 0L).coerceAtLeast(0L).toInt(),
                monthlySkips = root.optInt("monthly_skips", 0).coerceAtLeast(0),
                statsMonth = root.optString("stats_month").takeIf { it.isNotBlank() && it != "null" },
            )
        }

        // Accepts offset date-times first, then plain instants; anything else yields null.
        private fun String?.parseInstant(): Long? {
            // The "null" check is needed because optString turns a JSON null into the text "null".
            if (this.isNullOrBlank() || this == "null") return null
            // A value ending in Z or carrying an offset parses here; Instant.parse is tried only
            // when this first parse fails.
            return runCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }
                .getOrElse {
                    runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()
                }
        }
    }
}
