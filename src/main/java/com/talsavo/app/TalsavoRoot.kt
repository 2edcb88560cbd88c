/*
 * Hosts the app's main screens and ties them to local preferences and the cloud account.
 * TalsavoRoot loads a snapshot from PreferencesRepository into state and reloads it on every
 * resume. When a Supabase client exists and a user is signed in, it also launches an account sync
 * on each resume. Settings edits go through settingsChanged, which reloads the snapshot and
 * schedules a cloud sync. A pending onboarding for the current user replaces everything until it
 * finishes; otherwise a Scaffold shows one AppScreen with a bottom bar, and the guide keeps the
 * screen to return to.
 */
package com.talsavo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The main app: holds the snapshot, the screen and the guide's return screen, keeps the snapshot
 * and the cloud account in step on every resume, and shows onboarding first for a new user.
 */
@Composable
fun TalsavoRoot(
    repository: PreferencesRepository,
    onOpenAccessibility: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onOpenAutoStartSettings: () -> Unit,
    onRequestScreenCapture: () -> Unit,
    onOpenAccountManagement: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Loaded synchronously on first composition. Later updates go through repository.reload into
    // this same state, which every screen reads.
    val snapshotState = remember { mutableStateOf(repository.load()) }
    // Saveable, so a recreation while the user is in system settings keeps the guide open.
    val screenState = rememberSaveable { mutableStateOf(AppScreen.HOME) }
    // Used by CloseGuideAction, and saved like screenState so it survives recreation.
    val guideReturnScreenState = rememberSaveable { mutableStateOf<AppScreen?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Keeps the latest snackbar and settings-sync jobs so the helpers can reach the previous job.
    // The sync job is also given to SettingsSyncJobDisposable.
    val snackbarJobState = remember { mutableStateOf<Job?>(null) }
    val settingsSyncJobState = remember { mutableStateOf<Job?>(null) }
    // May be null. accountStateRepository is null with it, and the session and sync code below
    // falls back when it is.
    val client = remember { SupabaseProvider.clientOrNull() }
    val accountStateRepository = remember { client?.let { AccountStateRepository(context, it, repository) } }
    // The stored session loads after the first frame; following its status recomposes when it does.
    val sessionStatus by remember {
        // Without a client, a constant flow of null is collected instead, so signedInUserId stays
        // null.
        client?.auth?.sessionStatus ?: MutableStateFlow<SessionStatus?>(null)
    }.collectAsState()
    // Only an Authenticated status yields a user id; any other status gives null.
    val signedInUserId = (sessionStatus as? SessionStatus.Authenticated)?.session?.user?.id
    // Recomputed whenever the signed-in id changes, including on sign-out, and onboardingPending
    // is then re-read for that user.
    val currentUserId = remember(signedInUserId) { PreferencesRepository.currentUserId(context) }
    var onboardingPending by remember(currentUserId) {
        mutableStateOf(NewUserOnboardingStore.isPending(context, currentUserId))
    }
    // 600 dp of width is the breakpoint for the wider layout passed to each screen.
    val expanded = LocalConfiguration.current.screenWidthDp >= 600

    // Keyed on the signed-in id, so signing in or out disposes the old observer and builds one
    // bound to the new user. With no client or no user, a resume only reloads local state.
    DisposableEffect(lifecycleOwner, signedInUserId) {
        val syncObserver = if (client != null && signedInUserId != null) {
            AccountSyncObserver(
                context, client, repository, accountStateRepository, signedInUserId, scope,
                snapshotState, settingsSyncJobState,
            )
        } else {
            null
        }
        // Back from system settings the service, battery and account state may all have changed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                repository.reload(snapshotState)
                // Each resume launches its own sync in the composition scope.
                syncObserver?.let { scope.launch { it.sync() } }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit, so it is set up once and disposed only when TalsavoRoot leaves composition.
    DisposableEffect(Unit) { SettingsSyncJobDisposable(settingsSyncJobState) }

    // Both effects above are registered before this early return, so resume reloads and syncs
    // still happen while onboarding is shown.
    if (onboardingPending) {
        NewUserOnboardingScreen(onFinish = {
            NewUserOnboardingStore.complete(context, currentUserId)
            onboardingPending = false
        })
        return
    }

    val snapshot = snapshotState.value
    val screen = screenState.value
    // Runs after every settings edit. It reloads first so the UI shows the write, then schedules
    // the cloud sync.
    val settingsChanged = {
        repository.reload(snapshotState)
        scheduleSettingsSync(context, accountStateRepository, scope, settingsSyncJobState, repository, snapshotState, false)
    }
    // Rebuilt on each recomposition around the same state holders.
    val openGuideAction = OpenGuideAction(screenState, guideReturnScreenState)
    val clearLogsAction = ClearAccountLogsAction(
        repository, context, accountStateRepository, scope, snapshotState, snackbar, snackbarJobState,
    )
    var addingKeyword by remember { mutableStateOf(false) }
    // Enabled only on the guide, where the bottom bar is hidden. Elsewhere back falls through to
    // default handling.
    BackHandler(enabled = screen == AppScreen.GUIDE, onBack = CloseGuideAction(guideReturnScreenState, screenState))

    Scaffold(
        containerColor = paper,
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (screen != AppScreen.GUIDE) NavBar(screen) { screenState.value = it }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (screen) {
                AppScreen.HOME -> HomeScreen(
                    snapshot = snapshot,
                    repository = repository,
                    expanded = expanded,
                    onToggleService = ServiceToggleAction(
                        onOpenAccessibility, snapshotState, snackbar, scope, snackbarJobState, screenState,
                        guideReturnScreenState,
                    ),
                    onOpenGuide = openGuideAction,
                    onOpenKeywords = { screenState.value = AppScreen.KEYWORDS },
                    onClearLogs = clearLogsAction,
                    onOpenAccountManagement = onOpenAccountManagement,
                )
                AppScreen.KEYWORDS -> KeywordsScreen(
                    snapshot = snapshot,
                    expanded = expanded,
                    onToggleKeyword = { repository.toggleCustomKeyword(it); settingsChanged() },
                    onDeleteKeyword = { repository.deleteCustomKeyword(it); settingsChanged() },
                    onOpenGuide = openGuideAction,
                    onAddKeyword = { addingKeyword = true },
                )
                AppScreen.SETTINGS -> SettingsScreen(
                    snapshot = snapshot,
                    repository = repository,
                    expanded = expanded,
                    onScanDuration = SetScanDurationAction(
                        repository, snapshotState, context, accountStateRepository, scope, settingsSyncJobState,
                        snackbar, snackbarJobState,
                    ),
                    onRulesChange = { repository.setRules(it); settingsChanged() },
                    onWhitelistChange = { packageName, enabled ->
                        repository.setAppWhitelisted(packageName, enabled)
                        settingsChanged()
                    },
                    onOpenBatterySettings = onOpenBatterySettings,
                    onOpenAutoStartSettings = onOpenAutoStartSettings,
                    onRequestScreenCapture = onRequestScreenCapture,
                    onOpenAccountManagement = onOpenAccountManagement,
                    onClearLogs = clearLogsAction,
                    onReset = {
                        repository.resetAll()
                        // Marked dirty so the defaults replace the cloud copy instead of the other way round.
                        repository.markSettingsDirty()
                        settingsChanged()
                        showMessage(snackbar, scope, snackbarJobState, "已恢复默认设置")
                    },
                )
                // The guide's service, battery and auto-start flags come from the snapshot, so the
                // reload on resume refreshes them after a trip to system settings.
                AppScreen.GUIDE -> GuideScreen(
                    serviceEnabled = snapshot.serviceEnabled,
                    batteryUnrestricted = snapshot.batteryUnrestricted,
                    autoStartConfirmed = snapshot.autoStartConfirmed,
                    expanded = expanded,
                    onBack = CloseGuideAction(guideReturnScreenState, screenState),
                    onOpenAccessibilitySettings = OpenAccessibilityCallback(
                        onOpenAccessibility, snackbar, scope, snackbarJobState,
                    ),
                    onOpenBatterySettings = onOpenBatterySettings,
                    onOpenAutoStartSettings = onOpenAutoStartSettings,
                    onConfirmAutoStart = { repository.setAutoStartConfirmed(); repository.reload(snapshotState) },
                    onRequestScreenCapture = onRequestScreenCapture,
                )
            }
        }
    }
    // onConfirm returns null when the keyword was added and the failure message otherwise. A
    // successful add runs the usual settingsChanged.
    if (addingKeyword) {
        AddKeywordDialog(
            onDismiss = { addingKeyword = false },
            onConfirm = { text ->
                repository.addCustomKeyword(text).fold(
                    onSuccess = { settingsChanged(); null },
                    onFailure = { it.message },
                )
            },
        )
    }
}

/** The bottom navigation over the three NavKind screens. */
@Composable
private fun NavBar(current: AppScreen, onSelect: (AppScreen) -> Unit) {
    // Pads for the navigation bar so the tabs sit above the system bar.
    Column(Modifier.background(surfaceWhite).navigationBarsPadding()) {
        HorizontalDivider(color = line)
        Row(Modifier.fillMaxWidth().height(60.dp)) {
            // AppScreen.valueOf throws for a missing name, so each NavKind entry must match an
            // AppScreen constant by name.
            NavKind.entries.forEach { kind ->
                val screen = AppScreen.valueOf(kind.name)
                val selected = screen == current
                Column(
                    Modifier.weight(1f).height(60.dp).selectable(selected, role = Role.Tab) { onSelect(screen) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        when (kind) {
                            NavKind.HOME -> "首页"
                            NavKind.KEYWORDS -> "关键词"
                            NavKind.SETTINGS -> "设置"
                        },
                        color = if (selected) brown else muted,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Unselected tabs draw the indicator in the bar's own white instead of
                    // omitting it, so every tab keeps the same layout.
                    Box(Modifier.width(18.dp).height(3.dp).background(if (selected) accent else surfaceWhite, CircleShape))
                }
            }
        }
    }
}

/** The page title block shared by home and settings, in KeywordsScreen's style. */
@Composable
internal fun ScreenHeader(label: String, title: String) {
    Text(label, color = brown, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(5.dp))
    Text(title, color = ink, style = MaterialTheme.typography.headlineLarge)
}

/** A white card, titled unless title is null, as the cards of KeywordsScreen. */
@Composable
internal fun SectionCard(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // The 16 dp bottom padding lies outside the card and spaces consecutive cards in a column.
    Surface(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        shape = RoundedCornerShape(20.dp),
        color = surfaceWhite,
        border = BorderStroke(0.6.dp, line),
    ) {
        Column(Modifier.padding(16.dp)) {
            if (title != null) {
                Text(title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
            }
            content()
        }
    }
}

/** A setting line: title and detail on the left, a control on the right. */
@Composable
internal fun SettingRow(title: String, detail: String, control: @Composable () -> Unit) {
    // weight(1f) on the text column pushes the control to the right edge and lets long details
    // wrap instead of squeezing it.
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(detail, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(10.dp))
        control()
    }
}
