package com.taptap.sdk.login.impl.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.tracing.ApiModelOutline
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.impl.data.model.LoginRequest
import com.taptap.sdk.login.impl.data.model.LoginResponse
import com.taptap.sdk.login.impl.exception.CloudGameException
import com.taptap.sdk.login.impl.ui.fragment.CloudGameFragment
import com.taptap.sdk.login.impl.ui.fragment.TapFragmentLoginCallback
import com.taptap.sdk.login.internal.LoginServiceImpl

/**
 * Runs one cloud-game login: started by the login service with a [LoginRequest], it hosts
 * CloudGameFragment and hands the outcome (token, failure or cancel) to the waiting caller once,
 * then finishes.
 */
class TapTapLoginActivity : Activity(), TapFragmentLoginCallback {
  private var request: LoginRequest? = null

  companion object {
    const val EXTRA_REQUEST = "com_taptap_sdk_login_request"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ApiModelOutline.getOnBackInvokedDispatcher(this)
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { cancel() }
    }
    @Suppress("DEPRECATION")
    val request =
      intent.getParcelableExtra<LoginRequest>(EXTRA_REQUEST) ?: run {
        deliver { onFail(TapTapException("Login request is missing")) }
        return
      }
    this.request = request
    // A recreated fragment has lost its callback, so a new one always takes its place.
    @Suppress("DEPRECATION")
    fragmentManager
      .beginTransaction()
      .replace(android.R.id.content, CloudGameFragment.newInstance(request, this))
      .commit()
  }

  /**
   * The fragment binds the launcher through its activity. No launcher to bind means the game is
   * not running in a cloud game, which falls back like a lost launcher.
   */
  override fun bindService(
    service: Intent,
    conn: ServiceConnection,
    flags: Int,
  ): Boolean {
    val bound = super.bindService(service, conn, flags)
    if (!bound) {
      executeFallbackStrategy(
        request,
        CloudGameException.InitializeFailed("Cloud game launcher service not found"),
      )
    }
    return bound
  }

  override fun onSuccess(
    request: LoginRequest?,
    response: LoginResponse?,
  ) {
    if (response == null) {
      executeFallbackStrategy(request, CloudGameException.LoginFailed("Login response has no token"))
      return
    }
    val token =
      AccessToken(
        kid = response.kid,
        tokenType = response.tokenType,
        macKey = response.macKey,
        macAlgorithm = response.macAlgorithm,
        scopes = response.scopes.toSet(),
      )
    deliver { onSuccess(token) }
  }

  override fun executeFallbackStrategy(
    request: LoginRequest?,
    exception: CloudGameException,
  ) {
    deliver { onFail(TapTapException(exception.message ?: "Cloud game login failed", exception)) }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    cancel()
  }

  private fun cancel() {
    deliver { onCancel() }
  }

  /** The first outcome reaches the caller; later ones (e.g. a disconnect after success) are dropped. */
  private fun deliver(result: TapTapCallback<AccessToken>.() -> Unit) {
    LoginServiceImpl.takePending()?.result()
    finish()
  }
}
