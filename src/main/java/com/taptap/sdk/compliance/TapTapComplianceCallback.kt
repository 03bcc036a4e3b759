package com.taptap.sdk.compliance

/**
 * Receives the results of the compliance flow; [code] is one of the constants below.
 */
interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)

    companion object {
        /** Real-named and allowed to play. */
        const val LOGIN_SUCCESS = 500
        /** The user exited: unbound, cached token removed. */
        const val EXITED = 1000
        /** The user chose "switch account" in a reminder dialog. */
        const val SWITCH_ACCOUNT = 1001
        /** No play time left today. */
        const val DURATION_LIMIT = 1050
        /** The game's content rating does not allow the user's age. */
        const val AGE_LIMIT = 1100
        /** The server could not be reached, or refused the client or the user's session. */
        const val INVALID_CLIENT_OR_NETWORK_ERROR = 1200
        /** The user closed the real-name dialog. */
        const val REAL_NAME_STOP = 9002
    }
}
