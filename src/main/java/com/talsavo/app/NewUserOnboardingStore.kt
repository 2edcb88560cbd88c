package com.talsavo.app

import android.content.Context

/**
 * 本机保存“新用户引导尚未完成”的标记。
 *
 * 每个用户 ID 使用独立 key，同一设备上的不同账号不会互相覆盖。
 */
object NewUserOnboardingStore {
    private const val PREFS_NAME = "new_user_onboarding"
    /**
     * Each key is this prefix plus the user ID, giving one entry per account.
     */
    private const val KEY_PREFIX = "pending_v2_"

    fun markPending(context: Context, userId: String?) {
        // Null or blank IDs write nothing, so isPending reports false for them.
        if (userId.isNullOrBlank()) return
        // applicationContext avoids retaining an Activity. apply() writes asynchronously.
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PREFIX + userId, true)
            .apply()
    }

    fun isPending(context: Context, userId: String?): Boolean {
        if (userId.isNullOrBlank()) return false
        return context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PREFIX + userId, false)
    }

    fun complete(context: Context, userId: String?) {
        if (userId.isNullOrBlank()) return
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PREFIX + userId)
            .apply()
    }
}
