package com.taptap.sdk.compliance.internal

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import kotlinx.serialization.encodeToString

/**
 * What the compliance module keeps between runs: the real-name config, each user's anti-addiction
 * token, and the v1 token an earlier SDK version stored.
 */
internal object TapComplianceSettings {
    private const val PREFS_NAME = "tap_compliance_settings"
    private const val KEY_REAL_NAME_CONFIG = "real_name_config"
    private const val KEY_USER = "user_"
    private const val KEY_LEGACY_TOKEN = "v1_token_"
    private const val KEY_LEGACY_TOKEN_TIME = "v1_token_time_"

    /** The real-name config of this run, null until fetched (or read back by [getRealNameConfig]). */
    @JvmField
    var realNameConfig: RealNameConfig? = null

    private val prefs: SharedPreferences
        get() = TapTapKit.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveRealNameConfig(config: RealNameConfig) {
        realNameConfig = config
        prefs.edit().putString(KEY_REAL_NAME_CONFIG, TapJson.json.encodeToString(config)).apply()
    }

    /** The config of this run, else the one stored by an earlier run, else null. */
    fun getRealNameConfig(): RealNameConfig? {
        realNameConfig?.let { return it }
        realNameConfig = decode<RealNameConfig>(prefs.getString(KEY_REAL_NAME_CONFIG, null))
        return realNameConfig
    }

    /** Keeps the real-named [user] (its token and age) under its user id. */
    fun saveUser(user: UserInfo) {
        prefs.edit().putString(KEY_USER + user.userId, TapJson.json.encodeToString(user)).apply()
    }

    fun getCachedUser(userId: String): UserInfo? = decode<UserInfo>(prefs.getString(KEY_USER + userId, null))

    fun clearUser(userId: String) {
        prefs.edit().remove(KEY_USER + userId).apply()
    }

    /** The current user's v1 token and the time it was stored; ("", -1) when there is none. */
    fun getCachedLegacyAccessToken(): Pair<String, Long> {
        val userId = TapComplianceInternal.getUserId()
        return prefs.getString(KEY_LEGACY_TOKEN + userId, null).orEmpty() to
            prefs.getLong(KEY_LEGACY_TOKEN_TIME + userId, -1L)
    }

    fun clearLegacyCachedToken(userId: String) {
        prefs.edit().remove(KEY_LEGACY_TOKEN + userId).remove(KEY_LEGACY_TOKEN_TIME + userId).apply()
    }

    private inline fun <reified T> decode(text: String?): T? = text?.let {
        try {
            TapJson.json.decodeFromString<T>(it)
        } catch (e: Exception) {
            logError("stored compliance data unreadable", e)
            null
        }
    }
}
