/*
 * Runs the compliance state machine for one user at a time. startupWithTapTap resets the session
 * and picks one of three paths: a cached user goes to the anti-addiction config, a cached legacy
 * token is upgraded, and otherwise the real-name config leads to the authorization dialog. That
 * dialog can lead on to the manual dialog or the review reminder, and each success ends in
 * onRealNameSuccess and the play check. For minors under an active policy, startTiming hands a
 * TimingHandler on the main looper to timingCallback, which runs heartbeats and the final
 * countdown. The steps share currentUserId, sessionId, activityRef, antiConfig, lastPlayResult and
 * timingHandler, and every dialog step silently stops once the activity is gone. Results reach the
 * registered callbacks only through notifyResult, always with null extra.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.app.DialogFragment
import android.os.Looper
import com.taptap.sdk.compliance.ComplianceAuthorizationCallback
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.RealNameVerifyCallback
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.TimingCallback
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.api.upgradeTokenWithLegacy
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.TimingHandler
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isBusinessError
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The anti-addiction flow: real-name verification, the play check, play-time timing of minors,
 * payments and exit. Its results go to every registered TapTapComplianceCallback.
 */
internal object TapComplianceInternal {
    /** Show the "switch account" button in the reminder dialogs (a field, so setShowSwitchAccount stays a plain function). */
    @JvmField
    var showSwitchAccount = false
    /** Ask TapTap for the age range ("compliance" scope) rather than the basic state only. */
    var withUserAgeInfo = true
    /**
     * Read by netApi's header lambda at each request, so it must be set before the first call.
     */
    var clientId = ""
    var regionType = RegionType.CN

    private const val FUNC_STARTUP = "startup"
    private const val DEFAULT_HEARTBEAT_INTERVAL = 120
    private const val TAG_AUTHORIZATION = "TapAuthorizationDialog"
    private const val TAG_REAL_NAME = "RealNameVerifyDialog"
    private const val TAG_HEALTH_REMINDER = "HealthReminderDialog"

    /**
     * Copy-on-write, so callbacks may register or unregister while notifyResult is iterating.
     */
    private val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()
    private var currentUserId = ""
    /**
     * A new UUID per startup; play, heartbeat and tracking all use it.
     */
    private var sessionId = ""
    /**
     * Weak, so the activity can be collected; the steps that need it return early when it is gone.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var antiConfig: UserAntiConfig? = null
    /** The last play/heartbeat answer: its title and description explain a refusal. */
    private var lastPlayResult = CheckPlayResult()
    /**
     * Compared by identity in the heartbeat answers, so an answer from a replaced or stopped
     * handler is dropped.
     */
    private var timingHandler: TimingHandler? = null
    /**
     * Seconds between heartbeats, also the threshold below which the per-second countdown starts.
     */
    private var heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL

    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        // The same callback object registered twice is kept once and so notified once per result.
        callbacks.addIfAbsent(callback)
    }

    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.remove(callback)
    }

    fun setShowSwitchAccount(showSwitchAccount: Boolean) {
        this.showSwitchAccount = showSwitchAccount
    }

    fun getUserId(): String = currentUserId

    /**
     * 0 when no user is current, e.g. after unbind or before startup.
     */
    fun getRemainingTime(): Int = UserModel.getCurrentUser()?.getRemainTime() ?: 0

    fun getCurrentAccessToken(): String = UserModel.getCurrentUser()?.accessToken.orEmpty()

    /** The user's age band (0, 8, 16, 18); -1 without a user or when the age range is not used. */
    fun getUserAgeRange(): Int {
        // -1 both when age info is off and when no user is current.
        if (!withUserAgeInfo) return -1
        return UserModel.getCurrentUser()?.ageLimit ?: -1
    }

    /**
     * A cached token of [userId] goes straight to the play check, a cached v1 token is upgraded first,
     * else the user is real-named.
     */
    fun startupWithTapTap(activity: Activity, userId: String) {
        // An uninitialised SDK only logs; no callback hears of the skipped startup.
        if (!ComplianceInitializeTask.initialized) {
            logError("TapCompliance is not initialized (region $regionType), startup skipped")
            return
        }
        // Stops any timer of the previous session and clears the current user before the new one
        // is set.
        timingCallback.unbind()
        currentUserId = userId
        sessionId = UUID.randomUUID().toString()
        activityRef = WeakReference(activity)
        ComplianceTracker.trackStart(FUNC_STARTUP, sessionId)
        // A cached user for this id wins over a legacy token; the legacy token is tried only when
        // no user is cached.
        val cachedUser = TapComplianceSettings.getCachedUser(userId)
        when {
            cachedUser != null -> {
                UserModel.setCurrentUser(cachedUser)
                checkAntiAddiction()
            }
            TapComplianceSettings.getCachedLegacyAccessToken().first.isNotEmpty() -> upgradeLegacyToken()
            else -> startRealName()
        }
    }

    private fun upgradeLegacyToken() {
        complianceScope.launch {
            upgradeTokenWithLegacy(object : TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) {
                    // The legacy token is cleared only after a successful upgrade; a failure
                    // leaves it for the next startup.
                    TapComplianceSettings.clearLegacyCachedToken(currentUserId)
                    // Only "pass" is saved as a user; any other state starts real-name
                    // verification from scratch.
                    if (result.verifyState == "pass") onRealNameSuccess(result) else startRealName()
                }

                override fun onFail(exception: TapTapException) {
                    logError("legacy token upgrade failed", exception)
                    dispatchMain { startRealName() }
                }
            })
        }
    }

    /** Fetches the real-name config (the stored one when the server is out of reach) and asks for authorization. */
    private fun startRealName() {
        // Without an activity nothing is shown and no result is sent.
        val activity = activityRef?.get() ?: return
        ComplianceUIHelper.showLoading(activity)
        IdentityVerifyApi.getRealNameConfig(object : TapTapCallback<RealNameConfig> {
            override fun onSuccess(result: RealNameConfig) {
                ComplianceUIHelper.dismissLoading()
                TapComplianceSettings.saveRealNameConfig(result)
                showAuthorization(result)
            }

            override fun onFail(exception: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                // Falls back to the last saved config; with neither a fresh nor a saved one the
                // result is 1200 with the error message.
                val stored = TapComplianceSettings.getRealNameConfig()
                if (stored != null) showAuthorization(stored) else fail(TapTapComplianceCallback.INVALID_CLIENT_OR_NETWORK_ERROR, exception.message)
            }
        })
    }

    private fun showAuthorization(config: RealNameConfig) {
        val activity = activityRef?.get() ?: return
        // Without a login module there is no TapTap account.
        val isTapUser = runCatching { TapLoginModel.isTapLoggedIn() }.getOrDefault(false)
        // manualAuthEnable from the config decides whether the dialog offers the manual route.
        TapAuthorizationDialog.newInstance(isTapUser, config.manualAuthEnable, authorizationCallback)
            .show(activity.fragmentManager, TAG_AUTHORIZATION)
    }

    /**
     * Kept as fields, so every dialog instance reports to the same handlers.
     */
    private val authorizationCallback = object : ComplianceAuthorizationCallback {
        override fun onCloseRealName() = closeRealName()

        override fun goToRealNameManual(hasAuthRecord: Boolean) = showRealNameManual(hasAuthRecord)

        override fun onRealNameSuccess(identifyState: IdentityVerifyState) =
            this@TapComplianceInternal.onRealNameSuccess(identifyState)

        override fun goToUnderReview() = showUnderReview()
    }

    private val realNameCallback = object : RealNameVerifyCallback {
        override fun onCloseRealName() = closeRealName()

        override fun onRealNameResult(identifyState: IdentityVerifyState) = onRealNameSuccess(identifyState)
    }

    private val reminderCallback = object : HealthReminderCallback {
        override fun checkPending() = checkPendingReview()

        override fun enterGame() = loginSuccess()
    }

    private fun showRealNameManual(hasAuthRecord: Boolean) {
        val activity = activityRef?.get() ?: return
        // hasAuthRecord tells the manual dialog that a TapTap authorization was already tried.
        RealNameVerifyDialog.newInstance(currentUserId, hasAuthRecord, realNameCallback)
            .show(activity.fragmentManager, TAG_REAL_NAME)
    }

    /** 1002: the real-name info is under review; its button checks again. */
    private fun showUnderReview() {
        val activity = activityRef?.get() ?: return
        // The 1002 reminder's button calls checkPending, which re-asks the server for the state.
        HealthReminderDialog.newInstance(limitType = 1002, reminderCallback = reminderCallback)
            .show(activity.fragmentManager, TAG_HEALTH_REMINDER)
    }

    private fun checkPendingReview() {
        IdentityVerifyApi.getRealNameState(object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                // "pass" finishes verification, "waiting" shows the review reminder again, and any
                // other state sends the user to the manual dialog with an auth record.
                when (result.verifyState) {
                    "pass" -> {
                        // The authorization dialog stays open while the review is pending.
                        val activity = activityRef?.get()
                        (activity?.fragmentManager?.findFragmentByTag(TAG_AUTHORIZATION) as? DialogFragment)
                            ?.dismissAllowingStateLoss()
                        onRealNameSuccess(result)
                    }
                    "waiting" -> showUnderReview()
                    else -> showRealNameManual(true)
                }
            }

            override fun onFail(exception: TapTapException) {
                logError("real-name state check failed", exception)
                // A failed check shows the review reminder again, so the player can retry.
                showUnderReview()
            }
        })
    }

    private fun closeRealName() {
        // Only REAL_NAME_STOP is reported; the dialogs have already closed themselves.
        notifyResult(TapTapComplianceCallback.REAL_NAME_STOP)
        ComplianceTracker.trackCancel(FUNC_STARTUP, sessionId)
    }

    private fun onRealNameSuccess(state: IdentityVerifyState) {
        // Saved with the current time, so the next startup for this user takes the cached path.
        val user = UserInfo(
            userId = currentUserId,
            ageLimit = state.ageLimit,
            accessToken = state.accessToken,
            saveTimeStamp = System.currentTimeMillis()
        )
        TapComplianceSettings.saveUser(user)
        UserModel.setCurrentUser(user)
        checkAntiAddiction()
    }

    /** The user's anti-addiction config, then the play check. */
    private fun checkAntiAddiction() {
        // The loading dialog stays up through checkPlay, which dismisses it in both outcomes.
        activityRef?.get()?.let { ComplianceUIHelper.showLoading(it) }
        IdentityVerifyApi.getUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
            override fun onSuccess(result: UserAntiConfig) {
                antiConfig = result
                val user = UserModel.getCurrentUser() ?: return ComplianceUIHelper.dismissLoading()
                // The server's age band replaces the stored one only in memory; the saved user is
                // not rewritten. With 16 stored and 18 from the server, the current user becomes
                // 18 while the settings still hold 16.
                val ageLimit = result.realNameState?.ageLimit
                if (ageLimit != null && ageLimit != user.ageLimit) {
                    UserModel.setCurrentUser(user.copy(ageLimit = ageLimit))
                }
                // Only an explicit false refuses; a missing age check lets the flow go on.
                if (result.ageCheckResult?.allow == false) {
                    ComplianceUIHelper.dismissLoading()
                    fail(TapTapComplianceCallback.AGE_LIMIT, null)
                    return
                }
                checkPlay()
            }

            override fun onFail(exception: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                // invalid_token drops the cached user and restarts real-name verification; every
                // other failure reports 1200.
                if (exception is TapHttpException.ServerError && exception.error.error == "invalid_token") {
                    // The cached token is no longer known: real-name again.
                    TapComplianceSettings.clearUser(currentUserId)
                    UserModel.setCurrentUser(null)
                    startRealName()
                } else {
                    fail(TapTapComplianceCallback.INVALID_CLIENT_OR_NETWORK_ERROR, exception.message)
                }
            }
        })
    }

    private fun checkPlay() {
        IdentityVerifyApi.checkPlay(sessionId, object : TapTapCallback<CheckPlayResult> {
            override fun onSuccess(result: CheckPlayResult) {
                ComplianceUIHelper.dismissLoading()
                val user = UserModel.getCurrentUser() ?: return
                // The remaining time comes from the server on every play check.
                user.resetRemainTime(result.remainTime)
                lastPlayResult = result
                // An unlimited user logs in even with 0 left. A limited user with 0 or less gets
                // the 1001 exit reminder, and otherwise the 1004 reminder, whose button calls
                // enterGame and so loginSuccess.
                when {
                    !isLimited(user) -> loginSuccess()
                    result.remainTime <= 0 -> timeLimit(1001)
                    else -> {
                        val activity = activityRef?.get() ?: return
                        // The reminder's texts come from the anti-addiction config and are empty
                        // when it has none.
                        val allow = antiConfig?.local?.timeRange?.text?.allow
                        HealthReminderDialog.newInstance(
                            limitType = 1004,
                            title = allow?.title.orEmpty(),
                            description = allow?.description.orEmpty(),
                            positiveText = "进入游戏",
                            reminderCallback = reminderCallback
                        ).show(activity.fragmentManager, TAG_HEALTH_REMINDER)
                    }
                }
            }

            override fun onFail(exception: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                fail(TapTapComplianceCallback.INVALID_CLIENT_OR_NETWORK_ERROR, exception.message)
            }
        })
    }

    /** Minors under an active policy have their play time limited. */
    private fun isLimited(user: UserInfo) = !user.isAdult() && antiConfig?.antiAddiction?.policyActive == "true"

    private fun loginSuccess() {
        val user = UserModel.getCurrentUser() ?: return
        // Timing starts before LOGIN_SUCCESS is sent, so listeners already see the timer running.
        if (isLimited(user)) startTiming(user)
        notifyResult(TapTapComplianceCallback.LOGIN_SUCCESS)
        ComplianceTracker.trackSuccess(FUNC_STARTUP, sessionId)
    }

    /** No time left: 1001 at startup, 1003 when it runs out while playing; both exit the game. */
    private fun timeLimit(limitType: Int) {
        // The dialog needs a live activity, but DURATION_LIMIT is reported either way.
        stopTiming()
        // The server's texts win; these fixed texts are used only when the last play answer left
        // them empty.
        val description = lastPlayResult.description.ifEmpty { "您今日的游戏时长已用完。" }
        activityRef?.get()?.let {
            HealthReminderDialog.newInstance(
                limitType = limitType,
                title = lastPlayResult.title.ifEmpty { "健康游戏提示" },
                description = description,
                positiveText = "退出游戏"
            ).show(it.fragmentManager, TAG_HEALTH_REMINDER)
        }
        fail(TapTapComplianceCallback.DURATION_LIMIT, description)
    }

    private fun fail(code: Int, message: String?) {
        notifyResult(code)
        ComplianceTracker.trackFail(FUNC_STARTUP, sessionId, errorCode = code, errorMessage = message)
    }

    private fun notifyResult(code: Int) {
        logInfo("compliance result: $code")
        // extra is always null, whatever the code.
        callbacks.forEach { it.onComplianceResult(code, null) }
    }

    /** Heartbeats every interval; once the time left fits in one interval, a per-second countdown. */
    private fun startTiming(user: UserInfo) {
        stopTiming()
        // A policy interval of 0 or below, or none, falls back to 120 s.
        heartbeatInterval = antiConfig?.antiAddiction?.policyHeartbeatInterval?.takeIf { it > 0 } ?: DEFAULT_HEARTBEAT_INTERVAL
        val handler = TimingHandler(Looper.getMainLooper(), heartbeatInterval, timingCallback)
        timingHandler = handler
        // With 90 s left and a 120 s interval the countdown starts after one second; with 300 s
        // left the first heartbeat comes after 120 s.
        if (user.getRemainTime() <= heartbeatInterval) {
            handler.sendEmptyMessageDelayed(TimingHandler.MSG_COUNT_DOWN, 1000L)
        } else {
            handler.sendEmptyMessageDelayed(TimingHandler.MSG_COUNT_TIME, heartbeatInterval * 1000L)
        }
    }

    private fun stopTiming() {
        timingHandler?.removeCallbacksAndMessages(null)
        timingHandler = null
    }

    private val timingCallback = object : TimingCallback {
        override fun countTime(callback: TapTapCallback<Boolean>) {
            // Without a handler the callback is never called, so the periodic sync simply stops.
            val handler = timingHandler ?: return
            IdentityVerifyApi.heartbeat(sessionId, object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult) {
                    // A handler replaced by stopTiming or startTiming means this answer belongs to
                    // an old session and is ignored.
                    if (handler !== timingHandler) return
                    lastPlayResult = result
                    UserModel.getCurrentUser()?.resetRemainTime(result.remainTime)
                    next(result.remainTime, true)
                }

                override fun onFail(exception: TapTapException) {
                    if (handler !== timingHandler) return
                    // A business error from the server unbinds the user through
                    // MSG_SYNC_SERVER_ERROR and ends the sync.
                    if (exception.isBusinessError()) {
                        handler.sendEmptyMessage(TimingHandler.MSG_SYNC_SERVER_ERROR)
                        callback.onFail(exception)
                        return
                    }
                    // Out of reach: the interval is counted here.
                    logError("heartbeat failed", exception)
                    val user = UserModel.getCurrentUser() ?: return
                    // Unreachable server: one interval is taken off locally. With 300 s left and a
                    // 120 s interval, 180 s remain and the next heartbeat is scheduled.
                    user.updateRemainTime(heartbeatInterval)
                    next(user.getRemainTime(), false)
                }

                fun next(remainTime: Int, synced: Boolean) {
                    // 0 or less ends play, at most one interval left switches to the countdown,
                    // and both end the periodic sync through onFail; more time keeps it going.
                    when {
                        remainTime <= 0 -> {
                            handler.sendEmptyMessage(TimingHandler.MSG_CHILD_TIME_RUN_OUT)
                            callback.onFail(TapTapException("play time run out"))
                        }
                        remainTime <= heartbeatInterval -> {
                            handler.sendEmptyMessageDelayed(TimingHandler.MSG_COUNT_DOWN, 1000L)
                            callback.onFail(TapTapException("count down started"))
                        }
                        else -> callback.onSuccess(synced)
                    }
                }
            })
        }

        /** At zero the time is synced once more: the server says whether it has run out. */
        override fun countDown(): Boolean {
            // No current user ends the countdown at once.
            val user = UserModel.getCurrentUser() ?: return true
            user.updateRemainTime(1)
            if (user.getRemainTime() > 0) return false
            // At zero a final sync is sent; its answer decides between run-out and more time.
            timingHandler?.sendEmptyMessage(TimingHandler.MSG_COUNT_TIME)
            return true
        }

        override fun childTimeRunOut() = timeLimit(1003)

        /** The server refused the session (e.g. the token is no longer valid): the user is unbound. */
        override fun syncServerError() {
            // The user is unbound before 1200 is reported, so listeners see no current user.
            unbind()
            notifyResult(TapTapComplianceCallback.INVALID_CLIENT_OR_NETWORK_ERROR)
        }

        override fun unbind() {
            stopTiming()
            UserModel.setCurrentUser(null)
        }
    }

    /** Exit: the user and its cached token are dropped. */
    fun unbindUser() {
        // The cached user is removed, so the next startup for this id cannot take the cached path.
        TapComplianceSettings.clearUser(currentUserId)
        timingCallback.unbind()
        notifyResult(TapTapComplianceCallback.EXITED)
    }

    fun switchAccount() {
        // Unlike unbindUser, the cached user is kept, so the same id can start again from the
        // cache.
        timingCallback.unbind()
        notifyResult(TapTapComplianceCallback.SWITCH_ACCOUNT)
    }

    /** Refused: a 1005 dialog with the server's reason; the callback gets the result either way. */
    fun checkPayment(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>?) {
        // The loading dialog is dismissed in both outcomes.
        ComplianceUIHelper.showLoading(activity)
        IdentityVerifyApi.checkPayment(amount, object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) {
                ComplianceUIHelper.dismissLoading()
                // A refusal shows the 1005 dialog with the server's title and description; the
                // caller's callback gets the result in both cases.
                if (!result.status) {
                    HealthReminderDialog.newInstance(
                        limitType = 1005,
                        title = result.title,
                        description = result.description,
                        positiveText = "我知道了"
                    ).show(activity.fragmentManager, TAG_HEALTH_REMINDER)
                }
                callback?.onSuccess(result)
            }

            override fun onFail(exception: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                callback?.onFail(exception)
            }
        })
    }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>?) {
        // Passed straight to the server call, with no loading dialog and no reminder.
        IdentityVerifyApi.submitPayment(amount, callback)
    }
}
