/*
 * The four access states; only TRIAL_EXPIRED stops automation, per AccessStatus.canAutomate.
 */
package com.talsavo.app

enum class AccessKind {
    TRIAL_NOT_STARTED,
    TRIAL_ACTIVE,
    TRIAL_EXPIRED,
    PRO,
}
