/*
 * Keeps a per-user entitlement cache in one private SharedPreferences file, storing each user's
 * AccountEntitlement as a JSON string under a prefixed key, plus the id of the active user. write
 * records the entitlement, marks the user active and removes that user's older boolean pro flag,
 * all in one edit. read prefers the JSON entry, then that boolean flag, then a default free
 * entitlement. clear drops both per-user keys and unsets the active user only if it matches.
 */
package com.talsavo.app

import android.content.Context
import org.json.JSONObject

object AccountEntitlementStore {
    private const val PREFS_NAME = "account_entitlement"
    /**
     * Keys are the prefix plus the raw userId, e.g. entitlement_v1_abc for user abc.
     */
    private const val KEY_PREFIX = "entitlement_v1_"
    private const val LEGACY_PRO_PREFIX = "is_pro_"
    private const val KEY_ACTIVE_USER = "active_user_id"

    fun read(context: Context, userId: String?): AccountEntitlement {
        // A null or blank id never touches preferences, so it always reads the default
        // entitlement.
        if (userId.isNullOrBlank()) return AccountEntitlement()
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_PREFIX + userId, null)
        if (!raw.isNullOrBlank()) {
            // An unreadable cached entry falls through to the legacy flag
            runCatching {
                val obj = JSONObject(raw)
                AccountEntitlement(
                    hasPaidEntitlement = obj.optBoolean("has_paid_entitlement", false),
                    entitlementType = obj.optString("entitlement_type", "free"),
                    expiresAt = obj.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
                    hasLifetime = obj.optBoolean("has_lifetime", false),
                    syncedAt = obj.optLong("synced_at", 0L)
                )
            }.getOrNull()?.let { return it }
        }
        // Reached only when there is no readable JSON entry. The flag grants paid access with type
        // legacy and no lifetime.
        if (prefs.getBoolean(LEGACY_PRO_PREFIX + userId, false)) {
            return AccountEntitlement(
                hasPaidEntitlement = true,
                entitlementType = "legacy",
                hasLifetime = false
            )
        }
        return AccountEntitlement()
    }

    fun write(context: Context, userId: String, entitlement: AccountEntitlement) {
        val obj = JSONObject()
            .put("has_paid_entitlement", entitlement.hasPaidEntitlement)
            .put("entitlement_type", entitlement.entitlementType)
            .put("expires_at", entitlement.expiresAt ?: JSONObject.NULL)
            .put("has_lifetime", entitlement.hasLifetime)
            .put("synced_at", entitlement.syncedAt)
        // Putting all three changes in one edit keeps the entry, the active user and the removed
        // flag in step. apply persists asynchronously, but in-memory reads see the new values at
        // once.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + userId, obj.toString())
            .putString(KEY_ACTIVE_USER, userId)
            .remove(LEGACY_PRO_PREFIX + userId)
            .apply()
    }

    fun markActiveUser(context: Context, userId: String) {
        // A blank id is ignored, leaving any existing active user in place.
        if (userId.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_USER, userId)
            .apply()
    }

    fun activeUserId(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVE_USER, null)

    fun clearActiveUser(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ACTIVE_USER)
            .apply()
    }

    fun clear(context: Context, userId: String?) {
        if (userId.isNullOrBlank()) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PREFIX + userId)
            .remove(LEGACY_PRO_PREFIX + userId)
            .apply()
        // This runs after the per-user keys are removed. The active user is cleared only when it
        // is this user, so clearing another account leaves the current one active.
        if (activeUserId(context) == userId) clearActiveUser(context)
    }

    /**
     * Gives the same answer as AccountEntitlementRepository.cachedPro, except that a null id is
     * not replaced by the active user and reads as not paid.
     */
    fun isPro(context: Context, userId: String?): Boolean = read(context, userId).hasPaidEntitlement
}
