/*
 * Runs a login handshake with an external service over Android Messenger IPC and reports the
 * outcome through a TapFragmentLoginCallback. Binding starts in onViewCreated. Each outgoing
 * message carries a JSON string in its "message" extra and names replyMessenger as its reply
 * target, so every response comes back to one main-thread handler that dispatches on the JSON
 * "type" field. The sequence runs: middle_layer_init, then the initialize config once the middle
 * layer reports finished, then the login payload once the reported version is supported, then
 * onSuccess when the login reply arrives. Any parse failure, unsupported version, failed receipt
 * or disconnect sends the request to executeFallbackStrategy instead.
 */
package com.taptap.sdk.login.impl.ui.fragment

import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.R
import com.taptap.sdk.login.impl.data.model.CloudGameInitializeFinish
import com.taptap.sdk.login.impl.data.model.CloudGameReceiptData
import com.taptap.sdk.login.impl.data.model.CloudMessage
import com.taptap.sdk.login.impl.data.model.LoginRequest
import com.taptap.sdk.login.impl.data.model.LoginResponse
import com.taptap.sdk.login.impl.data.model.Orientation
import com.taptap.sdk.login.impl.data.model.ResponseType
import com.taptap.sdk.login.impl.exception.CloudGameException
import com.taptap.sdk.login.impl.utils.AuthorizeUtils
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

class CloudGameFragment : Fragment() {
  /**
   * Filled in onViewCreated and read by every later step. If it stays null, the config is sent
   * with empty strings and the login step falls back.
   */
  private var request: LoginRequest? = null
  /**
   * Stays null until onServiceConnected. Every send goes through a null-safe call, so a message
   * built before the connection is dropped without error.
   */
  private var messenger: Messenger? = null

  // 用于收到登录请求的唯一 id
  private val loginRequestId = UUID.randomUUID().toString()

  // 用于收到鉴权请求的唯一 id
  private val initializeId = UUID.randomUUID().toString()

  /**
   * Set only by newInstance, so an instance made any other way never reports a result. Every
   * success and failure path ends here.
   */
  private var callback: TapFragmentLoginCallback? = null

  companion object {
    private const val TAG = "CloudGameFragment"

    // 定义消息"What"参数 app to taptap launcher
    private const val MESSAGE_FROM_CLIENT = 10001

    // SDK 支持的协议版本
    private val SDK_LOGIN_SUPPORT_VERSIONS = listOf("1.0")

    /**
     * The request goes into arguments under the same key that onViewCreated reads. The callback is
     * kept only as a field, not in the Bundle.
     */
    fun newInstance(request: LoginRequest, callback: TapFragmentLoginCallback): CloudGameFragment {
      val fragment = CloudGameFragment()
      val args = Bundle()
      args.putParcelable("com_taptap_sdk_login_request", request)
      fragment.arguments = args
      fragment.callback = callback
      return fragment
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? = inflater.inflate(R.layout.activty_tap_login, container, false)

  override fun onViewCreated(
    view: View?,
    savedInstanceState: Bundle?,
  ) {
    // Arguments are read first, and saved state is used only when the arguments hold no request.
    request =
      arguments.getParcelable<LoginRequest>("com_taptap_sdk_login_request")
        ?: savedInstanceState?.getParcelable("com_taptap_sdk_login_request")
    // Binding here starts the whole handshake, because the first message is sent from
    // onServiceConnected.
    activity.bindService(getIntent(), connection, Context.BIND_AUTO_CREATE)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Releases the binding made in onViewCreated, so the two calls must stay paired.
    activity.unbindService(connection)
  }

  // Initialize service connection
  private var connection: ServiceConnection =
    object : ServiceConnection {
      override fun onServiceConnected(
        name: ComponentName?,
        service: IBinder?,
      ) {
        // Must be set before the next call, since sendMiddleLayerInitMessage sends through this
        // field.
        messenger = Messenger(service)
        sendMiddleLayerInitMessage()
      }

      // A lost service connection at any stage ends the flow in fallback rather than retrying.
      override fun onServiceDisconnected(name: ComponentName?) {
        callback?.executeFallbackStrategy(
          request,
          CloudGameException.ServiceDisconnected(),
        )
      }
    }

  /**
   * Runs on the main looper, so the handlers below and the callbacks they fire all run on the main
   * thread.
   */
  private val replyMessenger =
    Messenger(
      Handler(Looper.getMainLooper()) {
        // Messages without a "message" string are skipped. An empty string or invalid JSON becomes
        // null and is also skipped.
        it.data.getString("message")?.let { data ->
          TapLogger.logd(TAG, "Received raw message: $data")
          val jsonObject: JsonObject? =
            if (data.isEmpty()) {
              null
            } else {
              try {
                TapJson.json.decodeFromString<JsonObject>(data)
              } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
              }
            }
          // Only a message of type MIDDLE_LAYER_INIT_FINISH advances to the config step. Any type
          // not matched below is ignored.
          jsonObject?.let { json ->
            when (extractType(json)) {
              ResponseType.MIDDLE_LAYER_INIT_FINISH -> {
                sendConfigInfoMessage()
              }

              ResponseType.INIT_MESSAGE -> {
                handleInitializeFinishMessage(json)
              }

              ResponseType.LOGIN -> {
                handleLoginMessage(json)
              }

              ResponseType.RECEIPT_MESSAGE -> {
                handleReceiptMessage(json)
              }

              else -> Unit
            }
          }
        }

        // Returning true marks every incoming message as handled, including ignored ones.
        return@Handler true
      },
    )

  /**
   * 发送初始化消息到 Launcher
   */
  private fun sendMiddleLayerInitMessage() {
    // The package name is null when the fragment is detached, and it is encoded as given.
    val msg =
      hashMapOf(
        "type" to "middle_layer_init",
        "package_name" to (activity?.packageName),
      )
    val jsonStr: String? =
      try {
        TapJson.json.encodeToString(msg)
      } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
      }
    // If encoding fails, nothing is sent and no fallback is raised, so the handshake simply stops
    // here.
    jsonStr?.let { messenger?.send(createMessage(it)) }
  }

  /**
   * 发送配置信息到 Launcher
   */
  private fun sendConfigInfoMessage() {
    // initializeId tags this message so that a failed receipt for it can be recognised later.
    val message =
      CloudMessage(
        type = "initialize",
        id = initializeId,
        data =
          CloudMessage.Config(
            packageName = activity?.packageName ?: "",
            clientId = request?.info ?: "",
            cpgnInfo = request?.trackInfo ?: "",
            cgpn =
              CloudMessage.Config.CPGNData(
                versions = SDK_LOGIN_SUPPORT_VERSIONS,
              ),
          ),
      )
    val jsonStr: String? =
      try {
        TapJson.json.encodeToString(message)
      } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
      }
    jsonStr?.let { messenger?.send(createMessage(it)) }
  }

  /**
   * 处理 initialize_finish 消息，并判断版本
   */
  private fun handleInitializeFinishMessage(json: JsonObject) {
    // The outer catch also covers failures in AuthorizeUtils.generate and in send, reporting them
    // as InitializeFailed.
    try {
      val response: CloudMessage<CloudGameInitializeFinish>? =
        try {
          TapJson.json.decodeFromJsonElement<CloudMessage<CloudGameInitializeFinish>>(json)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
      if (response == null) {
        callback?.executeFallbackStrategy(
          request,
          CloudGameException.InitializeFailed("Initialize response is null"),
        )
        return
      }
      val data =
        response.data ?: kotlin.run {
          callback?.executeFallbackStrategy(
            request,
            CloudGameException.InitializeFailed("Initialize response data is null"),
          )
          return
        }
      // A reported version of "1.0" passes this check. Any other value, such as "2.0", ends in
      // UnsupportedVersion.
      if (data.cgpn.version !in SDK_LOGIN_SUPPORT_VERSIONS) {
        callback?.executeFallbackStrategy(
          request,
          CloudGameException.UnsupportedVersion(data.cgpn.version),
        )
        return
      }

      // 版本支持，继续登录流程
      val request =
        request ?: run {
          // Reports a null request here because the field itself is null.
          callback?.executeFallbackStrategy(
            null,
            CloudGameException.InitializeFailed("Login request is null"),
          )
          return
        }

      // The payload is built with loginRequestId, so a failed receipt for the login can be matched
      // against it. Orientation is derived from the request's integer screenOrientation.
      val payload =
        AuthorizeUtils.generate(
          loginId = loginRequestId,
          isPortrait = request.screenOrientation.isPortrait(),
          request = request,
        )
      messenger?.send(createMessage(payload))
    } catch (e: Throwable) {
      callback?.executeFallbackStrategy(
        request,
        CloudGameException.InitializeFailed("Initialize message handle failed", e),
      )
    }
  }

  /**
   * 处理 login 消息，成功则通知业务层
   */
  private fun handleLoginMessage(json: JsonObject) {
    try {
      val response: CloudMessage<LoginResponse>? =
        try {
          TapJson.json.decodeFromJsonElement<CloudMessage<LoginResponse>>(json)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
      if (response == null) {
        callback?.executeFallbackStrategy(
          request,
          CloudGameException.LoginFailed("Login response is null"),
        )
        return
      }
      // Passes response.data on as-is, even when it is null. Only a failed decode counts as a
      // failure here.
      callback?.onSuccess(request, response.data)
    } catch (e: Throwable) {
      callback?.executeFallbackStrategy(
        request,
        CloudGameException.LoginFailed("Login message handle failed", e),
      )
    }
  }

  /**
   * 处理 receipt 消息，若相关 id 失败则降级处理
   */
  private fun handleReceiptMessage(json: JsonObject) {
    try {
      val response: CloudMessage<CloudGameReceiptData>? =
        try {
          TapJson.json.decodeFromJsonElement<CloudMessage<CloudGameReceiptData>>(json)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
      if (response == null) {
        callback?.executeFallbackStrategy(
          request,
          CloudGameException.ReceiptFailed("Receipt response is null"),
        )
        return
      }
      val data = response.data
      // A failed receipt triggers fallback only for this fragment's own two ids. A failed receipt
      // with any other id, or any successful receipt, is ignored.
      if (data != null && !data.success && (data.id == loginRequestId || data.id == initializeId)) {
        callback?.executeFallbackStrategy(
          request,
          CloudGameException.ReceiptFailed("Receipt failed for request id: ${data.id}"),
        )
      }
    } catch (e: Throwable) {
      callback?.executeFallbackStrategy(
        request,
        CloudGameException.ReceiptFailed("Receipt message handle failed", e),
      )
    }
  }

  /**
   * The handler calls this for every parsed message. ResponseType.from maps the "type" string to a
   * case, and a result that matches none of the handled cases falls to the else branch.
   */
  private fun extractType(obj: JsonObject): ResponseType? =
    ResponseType.from(obj.getValue("type").jsonPrimitive.content)

  /**
   * Message.obtain reuses a pooled Message. what is fixed to MESSAGE_FROM_CLIENT for every
   * outgoing message.
   */
  private fun createMessage(jsonStr: String): Message {
    val msg: Message = Message.obtain()
    msg.what = MESSAGE_FROM_CLIENT
    TapLogger.logd(TAG, "create message: $jsonStr")
    val bundle = Bundle()
    bundle.putString("message", jsonStr)
    msg.data = bundle
    // Setting replyTo is what routes the service's answers back into replyMessenger.
    msg.replyTo = replyMessenger
    return msg
  }

  /**
   * The fixed package on the intent limits the bind to that one app's service for this action.
   */
  private fun getIntent(): Intent {
    val intent = Intent("com.cloud.taptap.gaming.daemon")
    intent.setPackage("com.cloud.taptap.gaming")
    return intent
  }

  /**
   * Converts the request's integer orientation code through Orientation.from, and is true only for
   * PORTRAIT.
   */
  private fun Int.isPortrait(): Boolean = Orientation.from(this) == Orientation.PORTRAIT
}
