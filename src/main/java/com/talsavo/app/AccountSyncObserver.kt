/*
 * Runs one sync pass for userId: entitlement refresh, account-state refresh and pending-skip
 * upload each sit in runCatching, so an error ends only that step, and the local reload and dirty
 * check still run.
 */
package com.talsavo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import io.github.jan.supabase.SupabaseClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Refreshes entitlement and cloud account state, ignoring failures, then reloads
// the local snapshot and pushes settings right away if they are still dirty.
internal class AccountSyncObserver(
    private val context: Context,
    private val client: SupabaseClient,
    private val repository: PreferencesRepository,
    private val accountStateRepository: AccountStateRepository?,
    private val userId: String,
    private val scope: CoroutineScope,
    private val snapshotState: MutableState<AppSnapshot>,
    private val settingsSyncJobState: MutableState<Job?>
) {
    suspend fun sync() {
        // A fresh AccountEntitlementRepository is built on every call, and nothing keeps it
        // between syncs.
        runCatching {
            AccountEntitlementRepository(context, client).refresh(userId)
        }
        // When accountStateRepository is null, both account-state calls are skipped.
        accountStateRepository?.let { stateRepository ->
            runCatching { stateRepository.refresh(userId) }
            runCatching { stateRepository.syncPendingSkips(userId) }
        }
        // The reload comes after the remote calls and before settingsDirty, so the dirty check
        // runs only once every remote call has returned.
        repository.reload(snapshotState)
        if (repository.settingsDirty()) {
            scheduleSettingsSync(
                context,
                accountStateRepository,
                scope,
                settingsSyncJobState,
                repository,
                snapshotState,
                true
            )
        }
    }
}
