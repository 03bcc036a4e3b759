/*
 * Holds a serializable user record plus a remaining-time counter that callers decrement, reset or
 * read.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    @SerialName("code")
    val code: String? = null,
    @SerialName("user_id")
    val userId: String? = null,
    @SerialName("ageLimit")
    val ageLimit: Int? = null,
    @SerialName("access_token")
    val accessToken: String? = null,
    private var remainTime: Int = 0,
    var saveTimeStamp: Long = 0,
    var game: String? = null,
) {
    /**
     * Locks this instance around the subtract-and-clamp.
     */
    @Synchronized
    fun updateRemainTime(time: Int) {
        remainTime -= time
        // Clamps at zero, so a remainTime of 30 minus a time of 45 gives 0.
        if (remainTime < 0) {
            remainTime = 0
        }
    }

    fun resetRemainTime(time: Int) {
        remainTime = time
    }

    fun getRemainTime(): Int {
        return remainTime
    }

    fun isAdult(): Boolean {
        // True only for exactly 18 or 110; a null or any other ageLimit gives false.
        return ageLimit == 18 || ageLimit == 110
    }
}
