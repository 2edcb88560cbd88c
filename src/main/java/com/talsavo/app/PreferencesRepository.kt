/*
 * Keeps the app's settings, skip history and counters in SharedPreferences. Most data goes to a
 * per-account file named after the current user id, and to a device-wide file when no user is
 * known; the diagnostic and the auto-start flag always use the device file. A settings edit bumps
 * a settings revision and sets a dirty flag so a sync can push it, and bumps a match revision that
 * invalidates the keyword cache in the companion, which every instance shares. Each skip goes both
 * into a capped visible log and into a pending upload queue, and cloud state is merged back
 * through applyCloudState; writes take one shared lock.
 */
package com.talsavo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.github.jan.supabase.auth.auth
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class PreferencesRepository(context: Context) {

    private val appContext = context.applicationContext
    private val devicePrefs: SharedPreferences = appContext.getSharedPreferences(
        DEVICE_PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Re-resolved on every access, so the file can change between two reads if the signed-in user
     * changes; methods that read and then write keep one file in a local `target` so both steps
     * hit the same file.
     */
    private val prefs: SharedPreferences
        get() = accountPreferences(appContext) ?: devicePrefs

    /**
     * ensureMonthBucket runs first so that, in a new month, the monthly count is reset before it
     * is read into the snapshot.
     */
    fun load(): AppSnapshot {
        synchronized(lock) {
            ensureMonthBucket()

            val logs = readLogs()
            val monthly = prefs.getInt(KEY_MONTHLY_SKIPS, 0)
            val serviceEnabled = AccessibilityUtils.isServiceEnabled(appContext)
            val customKeywords = readCustomKeywords()
            val rules = readRules()
            // Passes the retained log size so an install with no stored total still shows a
            // plausible number (see readTotalSkips).
            val totalSkips = readTotalSkips(monthly, logs.size)
            val scanWindowMs = readScanWindowMs()
            val diagnostic = readDiagnostic()
            val batteryUnrestricted = DeviceBackgroundSettings.isIgnoringBatteryOptimizations(appContext)
            // Read from the device file, not `prefs`, so the confirmation survives switching
            // accounts.
            val autoStartConfirmed = devicePrefs.getBoolean(KEY_AUTO_START_CONFIRMED, false)
            val accessStatus = LicenseManager.readStatus(appContext, prefs)
            val appWhitelist = appWhitelist()

            return AppSnapshot(
                serviceEnabled = serviceEnabled,
                customKeywords = customKeywords,
                rules = rules,
                logs = logs,
                monthlySkips = monthly,
                totalSkips = totalSkips,
                scanWindowMs = scanWindowMs,
                lastDiagnostic = diagnostic,
                batteryUnrestricted = batteryUnrestricted,
                autoStartConfirmed = autoStartConfirmed,
                accessStatus = accessStatus,
                whitelistedPackages = appWhitelist,
            )
        }
    }

    fun addCustomKeyword(text: String): Result<CustomKeyword> {
        synchronized(lock) {
            // Trims and collapses inner whitespace, so "  skip   ad " becomes "skip ad" before the
            // blank check, the 16-character limit and the duplicate check.
            val normalizedText = text.trim().replace("\\s+".toRegex(), " ")
            if (normalizedText.isBlank()) {
                return Result.failure(IllegalArgumentException("请输入一个识别关键词"))
            }
            if (normalizedText.length > 16) {
                return Result.failure(IllegalArgumentException("关键词不能超过 16 个字符"))
            }

            val existingCustomKeywords = readCustomKeywords().map { it.text }
            val allExisting = DEFAULT_KEYWORDS + existingCustomKeywords
            // The duplicate check ignores case and covers the built-in defaults too, so a custom
            // copy of a default keyword is rejected.
            if (allExisting.any { it.equals(normalizedText, ignoreCase = true) }) {
                return Result.failure(IllegalArgumentException("这个关键词已经存在"))
            }

            val customKeywords = readCustomKeywords()
            // The cap counts disabled keywords as well, so at 12 entries a keyword must be
            // deleted, not just toggled off, to make room.
            if (customKeywords.size >= MAX_CUSTOM_KEYWORDS) {
                return Result.failure(IllegalArgumentException("最多添加 $MAX_CUSTOM_KEYWORDS 个自定义关键词"))
            }

            val created = CustomKeyword(
                id = "kw-${System.currentTimeMillis()}",
                text = normalizedText,
            )
            writeCustomKeywords(customKeywords + created)
            // Marks the change for the account sync; invalidateCache then bumps the match revision
            // so serviceKeywords rebuilds its list.
            markSettingsDirty()
            invalidateCache()
            return Result.success(created)
        }
    }

    fun deleteCustomKeyword(id: String) {
        synchronized(lock) {
            // An unknown id leaves the list unchanged, but the revision and dirty flag are still
            // bumped.
            writeCustomKeywords(readCustomKeywords().filterNot { it.id == id })
            markSettingsDirty()
            invalidateCache()
        }
    }

    fun toggleCustomKeyword(id: String) {
        synchronized(lock) {
            val toggled = readCustomKeywords().map { keyword ->
                if (keyword.id == id) {
                    // Only the matching entry flips; the others are returned as they are.
                    keyword.copy(enabled = !keyword.enabled)
                } else {
                    keyword
                }
            }
            writeCustomKeywords(toggled)
            markSettingsDirty()
            invalidateCache()
        }
    }

    fun setRules(rules: MatchRules) {
        synchronized(lock) {
            prefs.edit()
                .putBoolean(KEY_EXACT_FIRST, rules.exactTextFirst)
                .putBoolean(KEY_IGNORE_CASE, rules.ignoreCase)
                .apply()
            // Rules are cached by account only, so invalidateCache is what makes serviceRules
            // reread these two flags.
            markSettingsDirty()
            invalidateCache()
        }
    }

    fun appWhitelist(): Set<String> {
        synchronized(lock) {
            // The set returned by getStringSet must not be changed in place, so it is copied; a
            // missing key gives an empty set.
            return prefs.getStringSet(KEY_APP_WHITELIST, emptySet())?.toSet() ?: emptySet()
        }
    }

    fun isAppWhitelisted(packageName: String): Boolean {
        return packageName.isNotBlank() && appWhitelist().contains(packageName)
    }

    fun setAppWhitelisted(packageName: String, enabled: Boolean) {
        synchronized(lock) {
            if (packageName.isBlank()) return
            // Edits a copy and stores a new set, since changing the returned set in place would
            // not be persisted reliably.
            val next = appWhitelist().toMutableSet()
            if (enabled) next.add(packageName) else next.remove(packageName)
            prefs.edit().putStringSet(KEY_APP_WHITELIST, next).apply()
            markSettingsDirty()
        }
    }

    fun clearLogs() {
        synchronized(lock) {
            // Empties both the visible log and the pending upload queue and resets the seen
            // marker; the monthly and total counters are left as they are.
            prefs.edit()
                .putString(KEY_LOGS, "[]")
                .putString(KEY_PENDING_SKIPS, "[]")
                .putLong(KEY_LAST_SEEN_LOG_ID, 0L)
                .apply()
        }
    }

    fun setScanDurationSeconds(seconds: Int) {
        synchronized(lock) {
            prefs.edit {
                // Clamped to 2..5 seconds, so 10 is stored as 5 and 0 as 2.
                val normalizedSeconds = seconds.coerceIn(
                    MIN_SCAN_WINDOW_SECONDS,
                    MAX_SCAN_WINDOW_SECONDS,
                )
                putInt(KEY_SCAN_WINDOW_SECONDS, normalizedSeconds)
            }
            markSettingsDirty()
        }
    }

    fun scanWindowMs(): Long {
        return readScanWindowMs()
    }

    private fun readScanWindowMs(): Long {
        // Clamped again on read so an out-of-range value written elsewhere still yields 2..5; a
        // missing key gives 3 seconds, so 3000 ms.
        val seconds = prefs
            .getInt(KEY_SCAN_WINDOW_SECONDS, DEFAULT_SCAN_WINDOW_SECONDS)
            .coerceIn(MIN_SCAN_WINDOW_SECONDS, MAX_SCAN_WINDOW_SECONDS)
        return seconds * 1_000L
    }

    fun lastSeenLogId(): Long {
        return prefs.getLong(KEY_LAST_SEEN_LOG_ID, 0L)
    }

    fun markLogsSeen(logId: Long) {
        // Stores whatever id it is given, with no check that it is newer than the current marker.
        prefs.edit().putLong(KEY_LAST_SEEN_LOG_ID, logId).apply()
    }

    fun saveDiagnostic(packageName: String, snapshot: String) {
        devicePrefs.edit()
            .putString(KEY_DIAGNOSTIC_PACKAGE, packageName)
            .putLong(KEY_DIAGNOSTIC_TIME, System.currentTimeMillis())
            .putString(KEY_DIAGNOSTIC_SNAPSHOT, snapshot.take(16_000))
            .apply()
    }

    private fun readTotalSkips(monthlySkips: Int, retainedLogCount: Int): Int {
        // -1 marks a total that was never stored; then the larger of the monthly count and the
        // retained log size is used, e.g. monthly 4 and 7 logs give 7.
        val stored = prefs.getInt(KEY_TOTAL_SKIPS, -1)
        return if (stored >= 0) stored else maxOf(monthlySkips, retainedLogCount)
    }

    private fun readDiagnostic(): RecognitionDiagnostic? {
        // Both the package and the snapshot must exist; a missing timestamp reads as 0.
        val packageName = devicePrefs.getString(KEY_DIAGNOSTIC_PACKAGE, null) ?: return null
        val snapshot = devicePrefs.getString(KEY_DIAGNOSTIC_SNAPSHOT, null) ?: return null
        return RecognitionDiagnostic(
            packageName = packageName,
            timestamp = devicePrefs.getLong(KEY_DIAGNOSTIC_TIME, 0L),
            snapshot = snapshot,
        )
    }

    /**
     * With no signed-in user this clears the device file too, including the diagnostic and the
     * auto-start flag. The trial keys and the skip events not yet sent to the account server stay.
     */
    fun resetAll() {
        synchronized(lock) {
            val target = prefs
            // Every other key is removed in one edit: settings, logs, counters and both revisions,
            // so the next load falls back to the defaults (3-second window, both rules true), and
            // invalidateCache then writes match revision 1.
            target.edit { (target.all.keys - setOf(KEY_TRIAL_STARTED_AT, KEY_TRIAL_ENDS_AT, KEY_PENDING_SKIPS)).forEach(::remove) }
            invalidateCache()
        }
    }

    fun recordSkip(packageName: String, keyword: String) {
        synchronized(lock) {
            ensureMonthBucket()
            val now = System.currentTimeMillis()
            // One UUID ties the log entry to its pending upload event, so the merge in
            // applyAccountUsageAndLogs can match them.
            val clientEventId = UUID.randomUUID().toString()
            val entry = SkipLogEntry(
                id = now,
                appName = friendlyAppName(packageName),
                packageName = packageName,
                keyword = keyword,
                timestamp = now,
                clientEventId = clientEventId,
            )
            val pending = PendingSkipEvent(
                clientEventId = clientEventId,
                packageName = packageName,
                appName = entry.appName,
                keyword = keyword,
                occurredAt = now,
            )
            val logs = readLogs()
            val monthly = prefs.getInt(KEY_MONTHLY_SKIPS, 0)
            // The total is computed before this skip is counted and written as total + 1 below.
            val total = readTotalSkips(monthly, logs.size)
            // Newest first and capped at 50, so the 51st oldest entry drops off.
            val next = (listOf(entry) + logs).take(MAX_LOGS)
            // 非正式会员时按需开启试用。
            if (accessStatus().kind != AccessKind.PRO) {
                LicenseManager.startTrialIfNeeded(prefs)
            }
            // The queue is capped at 500, newest first, so when uploads stall the oldest unsent
            // events are dropped.
            val nextPending = (listOf(pending) + readPendingSkipEvents())
                .take(MAX_PENDING_SKIPS)
            // One edit writes the log, queue and both counters together, so they are applied as
            // one batch.
            prefs.edit {
                putString(KEY_LOGS, logsToJson(next).toString())
                putString(KEY_PENDING_SKIPS, pendingEventsToJson(nextPending).toString())
                putInt(KEY_MONTHLY_SKIPS, monthly + 1)
                putInt(KEY_TOTAL_SKIPS, total + 1)
            }
        }
    }

    /**
     * Called on the scanning path without the lock; the cache is keyed by account and by the
     * stored match revision.
     */
    fun serviceKeywords(): List<String> {
        val currentAccount = currentAccountKey()
        val revision = prefs.getLong(KEY_MATCH_REVISION, 0L)
        // 按账户与匹配 revision 缓存关键词，避免每次扫描都读取 JSON。
        if (cachedAccountKey != currentAccount) {
            cachedKeywords = null
            cachedRules = null
            cachedAccountKey = currentAccount
            cachedRevision = -1L
        }
        val cache = cachedKeywords
        // A hit needs an unchanged revision; any invalidateCache or cloud settings write bumps it
        // and forces a rebuild.
        if (cache != null && cachedRevision == revision) return cache
        val active = readCustomKeywords()
            .filter { it.enabled }
            .map { it.text }
        // Defaults plus enabled custom keywords, deduplicated, priority keywords first, then
        // longer before shorter, e.g. ["跳过", "ad", "skip ad"] becomes ["跳过", "skip ad", "ad"].
        val ordered = orderKeywords(DEFAULT_KEYWORDS + active)
        cachedKeywords = ordered
        cachedRevision = revision
        return ordered
    }

    fun serviceRules(): MatchRules {
        val currentAccount = currentAccountKey()
        if (cachedAccountKey != currentAccount) {
            cachedKeywords = null
            cachedRules = null
            cachedAccountKey = currentAccount
            cachedRevision = -1L
        }
        // Unlike the keyword list this ignores the match revision; only the clearing done by
        // invalidateCache, applyCloudState or clearRuntimeCache makes it reread.
        cachedRules?.let { return it }
        return readRules().also { cachedRules = it }
    }

    fun isKeywordActive(keyword: String): Boolean {
        if (keyword.isBlank()) return false
        // Compares ignoring case whatever the ignoreCase rule says.
        return serviceKeywords().any { it.equals(keyword, ignoreCase = true) }
    }

    fun accessStatus(now: Long = System.currentTimeMillis()): AccessStatus {
        return LicenseManager.readStatus(appContext, prefs, now)
    }

    fun canAutomate(): Boolean = accessStatus().canAutomate

    fun setAutoStartConfirmed() {
        devicePrefs.edit { putBoolean(KEY_AUTO_START_CONFIRMED, true) }
    }

    fun accountSettings(): AccountSettings {
        synchronized(lock) {
            return AccountSettings(
                scanWindowSeconds = (readScanWindowMs() / 1_000L).toInt(),
                customKeywords = readCustomKeywords(),
                whitelistPackages = appWhitelist(),
                exactTextFirst = readRules().exactTextFirst,
                ignoreCase = readRules().ignoreCase,
            )
        }
    }

    fun settingsRevision(): Long = prefs.getLong(KEY_SETTINGS_REVISION, 0L)

    fun settingsDirty(): Boolean = prefs.getBoolean(KEY_SETTINGS_DIRTY, false)

    fun markSettingsDirty() {
        val target = prefs
        // Each settings change increments the revision, e.g. 4 to 5, and sets dirty so a sync can
        // tell that local edits exist.
        val nextRevision = target.getLong(KEY_SETTINGS_REVISION, 0L) + 1L
        target.edit()
            .putLong(KEY_SETTINGS_REVISION, nextRevision)
            .putBoolean(KEY_SETTINGS_DIRTY, true)
            .apply()
    }

    fun markSettingsClean(revision: Long) {
        val target = prefs
        // Clears dirty only if no edit happened since the sync captured the revision, e.g. a sync
        // of revision 4 after an edit to 5 leaves the flag set.
        if (target.getLong(KEY_SETTINGS_REVISION, 0L) == revision) {
            target.edit().putBoolean(KEY_SETTINGS_DIRTY, false).apply()
        }
    }

    fun pendingSkipEvents(userId: String? = null): List<PendingSkipEvent> {
        // With a user id the named account's file is read even when that user is not the current
        // one; otherwise the current file is used.
        val target = if (userId.isNullOrBlank()) prefs else accountPreferencesFor(appContext, userId)
        return readPendingSkipEvents(target)
    }

    fun removePendingSkip(clientEventId: String, userId: String? = null) {
        if (clientEventId.isBlank()) return
        synchronized(lock) {
            val target = if (userId.isNullOrBlank()) prefs else accountPreferencesFor(appContext, userId)
            // Removing an id that is not queued rewrites the same list unchanged.
            val remaining = readPendingSkipEvents(target).filterNot { it.clientEventId == clientEventId }
            target.edit().putString(KEY_PENDING_SKIPS, pendingEventsToJson(remaining).toString()).apply()
        }
    }

    fun applyCloudState(userId: String, state: AccountCloudState) {
        synchronized(lock) {
            val target = accountPreferencesFor(appContext, userId)
            // Unsynced local edits always win over cloud settings.
            val localDirty = target.getBoolean(KEY_SETTINGS_DIRTY, false)
            val hasLocalSettings = target.contains(KEY_SCAN_WINDOW_SECONDS) ||
                target.contains(KEY_EXACT_FIRST) ||
                target.contains(KEY_IGNORE_CASE)
            val canApplySettings = state.settingsConfigured && !localDirty
            // The cloud has no settings but this account has local ones and nothing is marked
            // dirty: marking dirty makes the next sync upload them instead of leaving the cloud
            // empty.
            if (!state.settingsConfigured && !localDirty && hasLocalSettings) {
                target.edit().putBoolean(KEY_SETTINGS_DIRTY, true).apply()
            }
            if (canApplySettings) {
                // Only the scan window and the two rule flags are written; custom keywords and the
                // whitelist are not touched here.
                writeAccountSettings(target, state.settings)
            }
            // Usage, trial dates and logs are merged whether or not the settings were applied.
            applyAccountUsageAndLogs(target, state)
            if (canApplySettings) {
                // The account key is cleared as well, so the next serviceKeywords or serviceRules
                // call rereads from whichever file is current.
                cachedKeywords = null
                cachedRules = null
                cachedAccountKey = null
                cachedRevision = -1L
            }
        }
    }

    fun applyCloudUsageAndLogs(userId: String, state: AccountCloudState) {
        synchronized(lock) {
            // Merges only counters, trial dates and logs; settings are left alone.
            val target = accountPreferencesFor(appContext, userId)
            applyAccountUsageAndLogs(target, state)
        }
    }

    private fun writeAccountSettings(
        target: SharedPreferences,
        settings: AccountSettings,
    ) {
        target.edit()
            .putInt(
                KEY_SCAN_WINDOW_SECONDS,
                settings.scanWindowSeconds.coerceIn(MIN_SCAN_WINDOW_SECONDS, MAX_SCAN_WINDOW_SECONDS),
            )
            .putBoolean(KEY_EXACT_FIRST, settings.exactTextFirst)
            .putBoolean(KEY_IGNORE_CASE, settings.ignoreCase)
            .putBoolean(KEY_SETTINGS_DIRTY, false)
            .putLong(KEY_MATCH_REVISION, target.getLong(KEY_MATCH_REVISION, 0L) + 1L)
            .apply()
    }

    private fun applyAccountUsageAndLogs(
        target: SharedPreferences,
        state: AccountCloudState,
    ) {
        // Unsent local events are turned into log entries so they stay visible until the server
        // returns them.
        val pending = readPendingSkipEvents(target).map {
            SkipLogEntry(
                id = it.occurredAt,
                appName = it.appName,
                packageName = it.packageName,
                keyword = it.keyword,
                timestamp = it.occurredAt,
                clientEventId = it.clientEventId,
            )
        }
        val remoteLogs = readLogs(target)
        val seen = mutableSetOf<String>()
        // Pending entries come first and `seen.add` returns false for a repeated key, so when a
        // local event and its server copy share an event id the local copy is kept.
        val merged = (pending + remoteLogs).filter { entry ->
            val key = entry.clientEventId.ifBlank { entry.id.toString() }
            seen.add(key)
        }.sortedByDescending { it.timestamp }.take(MAX_LOGS)

        // A null cloud trial date keeps the local value; a missing local value reads as 0.
        val currentTrialStartedAt = target.getLong(KEY_TRIAL_STARTED_AT, 0L)
        val currentTrialEndsAt = target.getLong(KEY_TRIAL_ENDS_AT, 0L)
        target.edit()
            .putLong(KEY_TRIAL_STARTED_AT, state.trialStartedAt ?: currentTrialStartedAt)
            .putLong(KEY_TRIAL_ENDS_AT, state.trialEndsAt ?: currentTrialEndsAt)
            .putInt(KEY_TOTAL_SKIPS, state.totalSkips)
            .putInt(KEY_MONTHLY_SKIPS, state.monthlySkips)
            .putString(KEY_MONTH_BUCKET, state.statsMonth ?: target.getString(KEY_MONTH_BUCKET, null))
            .putString(KEY_LOGS, logsToJson(merged).toString())
            .apply()
    }

    private fun readPendingSkipEvents(target: SharedPreferences = prefs): List<PendingSkipEvent> {
        // The pending queue is read but never cleared here; only removePendingSkip and clearLogs
        // shrink it.
        val raw = target.getString(KEY_PENDING_SKIPS, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            val result = mutableListOf<PendingSkipEvent>()
            for (i in 0 until array.length()) {
                // Non-object entries and entries without an event id are skipped rather than
                // failing the whole read.
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("client_event_id")
                if (id.isBlank()) continue
                result.add(
                    PendingSkipEvent(
                        clientEventId = id,
                        packageName = item.optString("package_name"),
                        appName = item.optString("app_name", "第三方应用"),
                        keyword = item.optString("keyword", "跳过"),
                        occurredAt = item.optLong("occurred_at", System.currentTimeMillis()),
                    ),
                )
            }
            result
        }.getOrDefault(emptyList())
    }

    private fun pendingEventsToJson(events: List<PendingSkipEvent>): JSONArray {
        val array = JSONArray()
        events.forEach { event ->
            array.put(
                JSONObject().apply {
                    // These snake_case keys must match what readPendingSkipEvents reads back.
                    put("client_event_id", event.clientEventId)
                    put("package_name", event.packageName)
                    put("app_name", event.appName)
                    put("keyword", event.keyword)
                    put("occurred_at", event.occurredAt)
                },
            )
        }
        return array
    }

    /**
     * All signed-out states share one cache key.
     */
    private fun currentAccountKey(): String = currentUserId(appContext) ?: "anonymous"

    /**
     * Clears the shared cache and persists a higher match revision, so a keyword list cached by
     * another instance before this write fails the revision check.
     */
    private fun invalidateCache() {
        cachedKeywords = null
        cachedRules = null
        cachedAccountKey = null
        cachedRevision = -1L
        val nextRevision = prefs.getLong(KEY_MATCH_REVISION, 0L) + 1L
        prefs.edit { putLong(KEY_MATCH_REVISION, nextRevision) }
    }

    fun weeklyCount(): Int {
        // Counts only retained log entries, so the result can never exceed 50 even if more skips
        // happened that week.
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        return readLogs().count { it.timestamp >= weekAgo }
    }

    fun formatTime(timestamp: Long): String {
        val diff = System.currentTimeMillis() - timestamp
        // A future timestamp gives a negative difference, clamped to 0 so it shows as the "just
        // now" label; 90 seconds gives 1 minute, and 60 minutes or more switches to the month-day
        // time format.
        val minutes = (diff / 60_000L).coerceAtLeast(0L)
        return when {
            minutes < 1L -> "刚刚"
            minutes < 60L -> "$minutes 分钟前"
            else -> SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
        }
    }

    private fun ensureMonthBucket() {
        // Months are counted in the Asia/Shanghai time zone, whatever the device zone is.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        // The month is not zero-padded; any bucket string that differs from this one, whether
        // stored locally or copied from the cloud, resets the monthly count.
        val bucket = "$year-$month"
        val stored = prefs.getString(KEY_MONTH_BUCKET, null)
        if (stored != bucket) {
            prefs.edit {
                // Resets the monthly count whenever the stored bucket differs, including the first
                // run when none is stored.
                putString(KEY_MONTH_BUCKET, bucket).putInt(KEY_MONTHLY_SKIPS, 0)
            }
        }
    }

    private fun readCustomKeywords(target: SharedPreferences = prefs): List<CustomKeyword> {
        val raw = target.getString(KEY_CUSTOM_KEYWORDS, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            val list = mutableListOf<CustomKeyword>()
            for (i in 0 until array.length()) {
                // getJSONObject throws on a non-object entry, and runCatching then turns the whole
                // list into an empty one.
                val obj = array.getJSONObject(i)
                list.add(
                    CustomKeyword(
                        id = obj.optString("id", "kw-$i"),
                        text = obj.optString("text"),
                        enabled = obj.optBoolean("enabled", true),
                    ),
                )
            }
            // Entries with blank text are dropped after parsing.
            list.filter { it.text.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    private fun writeCustomKeywords(
        items: List<CustomKeyword>,
        target: SharedPreferences = prefs,
    ) {
        target.edit { putString(KEY_CUSTOM_KEYWORDS, customKeywordsToJson(items).toString()) }
    }

    private fun customKeywordsToJson(items: List<CustomKeyword>): JSONArray {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("text", item.text)
                    put("enabled", item.enabled)
                },
            )
        }
        return array
    }

    private fun readRules(): MatchRules {
        return MatchRules(
            exactTextFirst = prefs.getBoolean(KEY_EXACT_FIRST, true),
            ignoreCase = prefs.getBoolean(KEY_IGNORE_CASE, true),
        )
    }

    private fun readLogs(target: SharedPreferences = prefs): List<SkipLogEntry> {
        val raw = target.getString(KEY_LOGS, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            val list = mutableListOf<SkipLogEntry>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    SkipLogEntry(
                        id = obj.optLong("id", i.toLong()),
                        appName = obj.optString("appName", "第三方应用"),
                        packageName = obj.optString("packageName"),
                        keyword = obj.optString("keyword", "跳过"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        clientEventId = obj.optString("client_event_id").ifBlank {
                            obj.optString("clientEventId")
                        },
                    ),
                )
            }
            // As with keywords, one malformed entry makes runCatching return an empty log.
            list
        }.getOrDefault(emptyList())
    }

    private fun logsToJson(logs: List<SkipLogEntry>): JSONArray {
        val array = JSONArray()
        logs.forEach { log ->
            array.put(
                JSONObject().apply {
                    put("id", log.id)
                    put("appName", log.appName)
                    put("packageName", log.packageName)
                    put("keyword", log.keyword)
                    put("timestamp", log.timestamp)
                    put("client_event_id", log.clientEventId)
                },
            )
        }
        return array
    }

    private fun friendlyAppName(packageName: String): String {
        val pm = appContext.packageManager
        return runCatching {
            // The installed app's label is used when the package manager can resolve it.
            val info = pm.getApplicationInfo(packageName, 0)
            pm.getApplicationLabel(info).toString()
        }.getOrDefault(
            when (packageName) {
                "com.talsavo.adsdemo" -> "测试开屏广告"
                else -> packageName.substringAfterLast('.')
                    .replaceFirstChar { it.uppercase() }
            },
        )
    }

    companion object {
        const val PREFS_NAME = "talsavo_prefs"
        private const val DEVICE_PREFS_NAME = "talsavo_device_prefs"
        /**
         * Prefix of the per-account file name, followed directly by the user id.
         */
        private const val ACCOUNT_PREFS_PREFIX = "talsavo_account_"
        const val KEY_SCAN_WINDOW_SECONDS = "scan_window_seconds"
        const val MIN_SCAN_WINDOW_SECONDS = 2
        const val MAX_SCAN_WINDOW_SECONDS = 5
        const val DEFAULT_SCAN_WINDOW_SECONDS = 3
        private const val KEY_EXACT_FIRST = "exact_first"
        private const val KEY_IGNORE_CASE = "ignore_case"
        private const val KEY_LAST_SEEN_LOG_ID = "last_seen_log_id"
        private const val KEY_LOGS = "skip_logs"
        /**
         * Cap on queued uploads, set well above the 50-entry visible log.
         */
        private const val MAX_PENDING_SKIPS = 500
        private const val KEY_PENDING_SKIPS = "pending_skips"
        private const val MAX_CUSTOM_KEYWORDS = 12
        private const val KEY_CUSTOM_KEYWORDS = "custom_keywords"
        private const val KEY_DIAGNOSTIC_PACKAGE = "diagnostic_package"
        private const val KEY_DIAGNOSTIC_SNAPSHOT = "diagnostic_snapshot"
        private const val KEY_DIAGNOSTIC_TIME = "diagnostic_time"
        private const val KEY_MONTH_BUCKET = "month_bucket"
        private const val KEY_MONTHLY_SKIPS = "monthly_skips"
        private const val KEY_APP_WHITELIST = "app_whitelist"
        private const val KEY_AUTO_START_CONFIRMED = "auto_start_confirmed"
        private const val KEY_SETTINGS_REVISION = "settings_revision"
        private const val KEY_SETTINGS_DIRTY = "settings_dirty"
        private const val KEY_MATCH_REVISION = "match_revision"
        const val KEY_TRIAL_STARTED_AT = "trial_started_at"
        const val KEY_TRIAL_ENDS_AT = "trial_ends_at"
        private const val KEY_TOTAL_SKIPS = "total_skips"
        /**
         * Cap on the visible log, used both when recording and when merging cloud logs.
         */
        private const val MAX_LOGS = 50

        val DEFAULT_KEYWORDS = listOf(
            "跳过",
        )
        /**
         * Position in this list decides order in orderKeywords; keywords not listed sort after all
         * listed ones.
         */
        private val PRIORITY_KEYWORDS = listOf(
            "跳过",
        )

        // One lock for every instance: the service, the screens and the sync each hold their own.
        private val lock = Any()

        @Volatile
        private var cachedKeywords: List<String>? = null

        @Volatile
        private var cachedRules: MatchRules? = null

        @Volatile
        private var cachedAccountKey: String? = null

        /**
         * -1 never matches a stored revision, which starts at 0, so it forces a rebuild.
         */
        @Volatile
        private var cachedRevision: Long = -1L

        fun currentUserId(context: Context): String? {
            // The Supabase session user wins; otherwise the id from AccountEntitlementStore is
            // used, and null means no account file at all.
            return SupabaseProvider.clientOrNull()?.auth?.currentUserOrNull()?.id
                ?: AccountEntitlementStore.activeUserId(context)
        }

        fun accountPreferences(context: Context): SharedPreferences? {
            val userId = currentUserId(context) ?: return null
            // The same naming as accountPreferencesFor, so both open the same file for a given
            // user.
            return context.applicationContext.getSharedPreferences("$ACCOUNT_PREFS_PREFIX$userId", Context.MODE_PRIVATE)
        }

        fun accountPreferencesFor(context: Context, userId: String): SharedPreferences {
            return context.applicationContext.getSharedPreferences("$ACCOUNT_PREFS_PREFIX$userId", Context.MODE_PRIVATE)
        }

        fun devicePreferences(context: Context): SharedPreferences {
            return context.applicationContext.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE)
        }

        fun orderKeywords(keywords: List<String>): List<String> {
            return keywords
                .filter { it.isNotBlank() }
                .distinct()
                .sortedWith(
                    compareBy<String> { keyword ->
                        PRIORITY_KEYWORDS.indexOf(keyword).let { index ->
                            if (index < 0) Int.MAX_VALUE else index
                        }
                    }.thenByDescending { keyword -> keyword.length },
                )
        }

        fun clearRuntimeCache() {
            // Clears the in-memory cache without bumping the stored match revision.
            cachedAccountKey = null
            cachedKeywords = null
            cachedRules = null
            cachedRevision = -1L
        }
    }
}
