package com.taptap.sdk.login.impl.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One authorization, handed to TapTapLoginActivity and its fragment: the game's client id
 * ([info]), the tracking info sent along to the launcher, the screen orientation of the calling
 * activity (a Configuration.ORIENTATION_* value) and the scopes asked for.
 */
class LoginRequest(
  val info: String,
  val trackInfo: String?,
  val screenOrientation: Int,
  val scopes: List<String>,
) : Parcelable {
  private constructor(parcel: Parcel) : this(
    info = parcel.readString().orEmpty(),
    trackInfo = parcel.readString(),
    screenOrientation = parcel.readInt(),
    scopes = parcel.createStringArrayList().orEmpty(),
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(info)
    dest.writeString(trackInfo)
    dest.writeInt(screenOrientation)
    dest.writeStringList(scopes)
  }

  override fun describeContents(): Int = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<LoginRequest> =
      object : Parcelable.Creator<LoginRequest> {
        override fun createFromParcel(source: Parcel): LoginRequest = LoginRequest(source)

        override fun newArray(size: Int): Array<LoginRequest?> = arrayOfNulls(size)
      }
  }
}
