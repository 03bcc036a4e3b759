package com.taptap.sdk.compliance

/**
 * Button actions of the health reminder dialog: 1002 re-checks a pending review, 1004 enters the game.
 */
interface HealthReminderCallback {
    fun checkPending()

    fun enterGame()
}
