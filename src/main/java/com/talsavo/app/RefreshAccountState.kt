/*
 * Refreshes the user's entitlements, ignoring any failure, then refreshes account state and
 * returns its value or exception in a Result.
 */
package com.talsavo.app

internal suspend fun refreshAccountState(
    entitlementRepository: AccountEntitlementRepository,
    userId: String,
    accountRepository: AccountStateRepository
): Result<AccountCloudState?> {
    try {
        entitlementRepository.refresh(userId)
    } catch (exception: Throwable) {
        // 授权刷新失败时忽略，继续同步账户状态
    }
    return runCatching {
        accountRepository.refresh(userId)
    }
}
