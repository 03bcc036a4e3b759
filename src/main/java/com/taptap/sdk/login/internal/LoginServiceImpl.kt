/*
 * Starts a login through TapTapLoginActivity and keeps the granted token as the current account.
 * authorizeWithScopes builds a LoginRequest from the stored client id, puts a wrapping callback in
 * the companion's pending slot and then starts the activity. The activity later takes that
 * callback once through takePending and reports success, failure or cancel on it. All state lives
 * in the companion, so every instance shares it: clientId must be set before any authorization,
 * and a second call made before the first ends replaces the pending callback.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Intent
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.data.model.LoginRequest
import com.taptap.sdk.login.impl.ui.activity.TapTapLoginActivity
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Authorizes through the cloud-game launcher: each call starts TapTapLoginActivity, which hands
 * the outcome back through [takePending]. The last granted token is the current account.
 */
class LoginServiceImpl : LoginService {
    override fun <T> authorizeWithScopes(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<T>,
        clazz: Class<T>,
    ) {
        // With no client id the caller gets onFail at once, and neither the pending slot nor the
        // activity is touched.
        val clientId = clientId ?: run {
            callback.onFail(TapTapException("TapTap SDK is not initialized"))
            return
        }
        // Each call gets a fresh random session id, wrapped as a JSON object under "session_id".
        // The orientation is the activity's current Configuration value, which AuthorizeUtils
        // later turns into portrait or landscape.
        val request = LoginRequest(
            info = clientId,
            trackInfo = buildJsonObject { put("session_id", UUID.randomUUID().toString()) }.toString(),
            screenOrientation = activity.resources.configuration.orientation,
            scopes = scopes.toList(),
        )
        // On success the account is stored before the caller hears of it, so getCurrentTapAccount
        // already returns it inside the caller's onSuccess. clazz.cast throws ClassCastException
        // when the token is not an instance of the caller's class.
        pending = object : TapTapCallback<AccessToken> {
            override fun onSuccess(result: AccessToken) {
                account = TapTapAccount(result)
                callback.onSuccess(clazz.cast(result))
            }

            override fun onFail(exception: TapTapException) = callback.onFail(exception)

            override fun onCancel() = callback.onCancel()
        }
        activity.startActivity(
            Intent(activity, TapTapLoginActivity::class.java).putExtra(TapTapLoginActivity.EXTRA_REQUEST, request)
        )
    }

    /**
     * Null until an authorization succeeds; after that it is the token from the most recent
     * success, seen by every instance.
     */
    override fun getCurrentTapAccount(): TapTapAccount? = account

    companion object {
        /** The game's client id, kept by LoginInitializeTask at SDK init. */
        @Volatile
        internal var clientId: String? = null

        @Volatile
        private var account: TapTapAccount? = null

        /**
         * Set by authorizeWithScopes and cleared by takePending, so each authorization's outcome
         * is handed out at most once.
         */
        private var pending: TapTapCallback<AccessToken>? = null

        /** The caller waiting for the running authorization; handed out once. */
        internal fun takePending(): TapTapCallback<AccessToken>? = pending.also { pending = null }
    }
}
