package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.UserInfo

/** The user the compliance flow runs for; null before startup and after exit. */
internal object UserModel {
    @Volatile
    private var user: UserInfo? = null

    fun getCurrentUser(): UserInfo? = user

    fun setCurrentUser(user: UserInfo?) {
        this.user = user
    }
}
