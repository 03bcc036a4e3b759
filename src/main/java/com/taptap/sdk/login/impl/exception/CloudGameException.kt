package com.taptap.sdk.login.impl.exception

/** Why a cloud-game login could not go on; each one makes the login fall back. */
sealed class CloudGameException(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause) {
  class ServiceDisconnected : CloudGameException("Cloud game launcher service disconnected")

  class InitializeFailed(message: String, cause: Throwable? = null) : CloudGameException(message, cause)

  class UnsupportedVersion(version: String) :
    CloudGameException("Unsupported cloud game protocol version: $version")

  class LoginFailed(message: String, cause: Throwable? = null) : CloudGameException(message, cause)

  class ReceiptFailed(message: String, cause: Throwable? = null) : CloudGameException(message, cause)
}
