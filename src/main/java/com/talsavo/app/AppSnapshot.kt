package com.talsavo.app

data class AppSnapshot(
    val serviceEnabled: Boolean,
    val customKeywords: List<CustomKeyword>,
    val rules: MatchRules,
    val logs: List<SkipLogEntry>,
    val monthlySkips: Int,
    val totalSkips: Int = 0,
    val scanWindowMs: Long = 3_000L,
    val lastDiagnostic: RecognitionDiagnostic? = null,
    val batteryUnrestricted: Boolean = false,
    val autoStartConfirmed: Boolean = false,
    val accessStatus: AccessStatus =
        AccessStatus(AccessKind.TRIAL_NOT_STARTED, 0L),
    val whitelistedPackages: Set<String> = emptySet(),
) {
    val defaultKeywords: List<String> = PreferencesRepository.DEFAULT_KEYWORDS

    /**
     * Recomputed on every read. Defaults always come first, disabled custom keywords are dropped,
     * and duplicates with defaults are kept.
     */
    val enabledKeywords: List<String>
        get() = defaultKeywords + customKeywords.filter { it.enabled }.map { it.text }
}
