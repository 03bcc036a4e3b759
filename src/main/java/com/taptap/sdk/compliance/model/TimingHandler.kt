/*
 * Dispatches timer messages on the given looper to a TimingCallback. A count-time message calls
 * countTime, and on success schedules itself again after timingInterval seconds. A count-down
 * message repeats every second until countDown returns true. Other codes are forwarded once. Any
 * throwable is printed and swallowed, so the looper keeps running.
 */
package com.taptap.sdk.compliance.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.taptap.sdk.compliance.TimingCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.logInfo

internal class TimingHandler(
    looper: Looper,
    private val timingInterval: Int,
    private val callback: TimingCallback,
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        try {
            when (msg.what) {
                MSG_COUNT_TIME -> {
                    callback.countTime(object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            // A new message is built because msg is recycled once handleMessage
                            // returns.
                            val message = Message.obtain()
                            message.arg1 = 1
                            message.what = MSG_COUNT_TIME
                            message.target = this@TimingHandler
                            logInfo("send countTime message: result=$result, message=$message")
                            // The interval is in seconds: 60 gives a delay of 60000 ms.
                            this@TimingHandler.sendMessageDelayed(message, timingInterval * 1000L)
                        }

                        // Nothing is scheduled here, so a failed count ends the repeating cycle.
                        override fun onFail(error: TapTapException) {
                            // no op
                        }

                    })
                }
                MSG_COUNT_DOWN -> {
                    if (!callback.countDown()) {
                        // Copies msg, because the message being handled cannot be sent again.
                        sendMessageDelayed(Message.obtain(msg), 1000L)
                    }
                }
                MSG_CHILD_TIME_RUN_OUT -> callback.childTimeRunOut()
                MSG_SYNC_SERVER_ERROR -> callback.syncServerError()
                MSG_UNBIND -> callback.unbind()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        const val MSG_COUNT_TIME = 0
        const val MSG_COUNT_DOWN = 1
        const val MSG_CHILD_TIME_RUN_OUT = 3
        const val MSG_UNBIND = 5
        const val MSG_SYNC_SERVER_ERROR = 6
    }
}
