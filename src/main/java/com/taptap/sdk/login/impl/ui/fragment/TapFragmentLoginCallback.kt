package com.taptap.sdk.login.impl.ui.fragment

import com.taptap.sdk.login.impl.data.model.LoginRequest
import com.taptap.sdk.login.impl.data.model.LoginResponse
import com.taptap.sdk.login.impl.exception.CloudGameException

/** What CloudGameFragment tells its host: the launcher's login answer, or why it gave up. */
interface TapFragmentLoginCallback {
  fun onSuccess(
    request: LoginRequest?,
    response: LoginResponse?,
  )

  fun executeFallbackStrategy(
    request: LoginRequest?,
    exception: CloudGameException,
  )
}
