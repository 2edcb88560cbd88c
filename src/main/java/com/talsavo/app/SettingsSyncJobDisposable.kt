/*
 * When its DisposableEffect is disposed, cancels whichever settings-sync job is currently stored;
 * a null job is skipped.
 */
package com.talsavo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class SettingsSyncJobDisposable(
    private val settingsSyncJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        settingsSyncJob.value?.cancel()
    }
}
