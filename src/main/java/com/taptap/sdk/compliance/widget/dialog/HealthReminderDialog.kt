/*
 * Health-reminder dialog whose texts and button behaviour depend on a limit type. newInstance
 * packs the type and texts into the arguments and sets the callback directly on the instance.
 * handleArgumentsData copies them into fields, and then initView wires the buttons, decides
 * whether the switch-account button is shown and fills in the prompt text. The function button
 * always dismisses the dialog, and then, by type: 1001 and 1003 end the process, 1002 calls
 * checkPending and 1004 calls enterGame.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.bean.Prompt
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible
import kotlin.system.exitProcess

@SuppressLint("ValidFragment")
class HealthReminderDialog : AbsDialogFragment() {
    private var tvTitle: TextView? = null
    private var tvLimitTips: TextView? = null
    private var tvSwitchAccountButton: TextView? = null
    private var tvFunctionButton: TextView? = null
    private var currentLimitType: Int = 0
    private var title: String = ""
    private var description: String = ""
    private var negativeButtonStr: String = ""
    private var positiveButtonStr: String = ""
    private var reminderCallback: HealthReminderCallback? = null

    override fun getLayoutResId(): Int = R.layout.compliance_dialog_health_reminder

    override fun initView(view: View?) {
        if (view == null) return
        tvTitle = view.findViewById(R.id.tv_title)
        tvLimitTips = view.findViewById(R.id.tv_limit_tips)
        tvSwitchAccountButton = view.findViewById(R.id.tv_switch_account_button)
        tvFunctionButton = view.findViewById(R.id.tv_function_button)
        // Scrolling lets a long description fit inside the capped dialog height.
        tvLimitTips?.movementMethod = ScrollingMovementMethod.getInstance()
        tvSwitchAccountButton?.setOnClickListener {
            TapComplianceInternal.switchAccount()
            // The account switch is requested before the dialog closes.
            dismissAllowingStateLoss()
        }
        tvFunctionButton?.setOnClickListener {
            // The dialog is dismissed first, so for any type without a branch below the button
            // only closes it.
            dismissAllowingStateLoss()
            when (currentLimitType) {
                1001,
                1003,
                    -> {
                    // 结束进程，退出游戏
                    activity.finishAffinity()
                    // finishAffinity closes the task's activities, and exitProcess(0) then ends
                    // the process, so nothing after it runs.
                    exitProcess(0)
                }

                1002 -> {
                    reminderCallback?.checkPending()
                }

                1004 -> {
                    reminderCallback?.enterGame()
                }

                1005 -> {
                    dismissAllowingStateLoss()
                }
            }
        }
        // The order matters: updateButtonView and the showSwitchAccount check set visibility
        // first, and the style check below reads it. For example, type 1004 hides the switch
        // button, so the function button gets the positive background and white text.
        updateButtonView()
        // 处理自定义切换按钮
        if (!TapComplianceInternal.showSwitchAccount) {
            tvSwitchAccountButton?.gone()
        }
        // 切换账号按钮不可见时，功能按钮使用主要样式
        if (tvSwitchAccountButton?.visibility != View.VISIBLE) {
            tvFunctionButton?.setBackgroundResource(R.drawable.compliance_alert_positive_bg)
            tvFunctionButton?.setTextColor(Color.WHITE)
        }

        // For 1002 the passed texts are ignored and the settings prompt is used; if that is null,
        // none of the texts are set.
        val prompt: Prompt? = if (currentLimitType == 1002) {
            TapComplianceSettings.realNameConfig?.realNameText?.authWaiting
        } else {
            // 使用自定义配置文字
            Prompt(title, description, negativeButtonStr, positiveButtonStr)
        }

        prompt?.let {
            tvTitle?.text = it.title
            // The description is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            tvLimitTips?.text = Html.fromHtml(it.description)
            tvFunctionButton?.text = it.positiveButtonText
        }
    }

    override fun handleArgumentsData(bundle: Bundle) {
        // A missing type reads as 0, which matches no branch: the switch button stays visible and
        // the function button only dismisses.
        currentLimitType = bundle.getInt("key_limit_type")
        title = bundle.getString("key_title", "")
        description = bundle.getString("key_desc", "")
        negativeButtonStr = bundle.getString("key_negative_button", "")
        positiveButtonStr = bundle.getString("key_positive_button", "")
    }

    private fun updateButtonView() {
        tvFunctionButton?.visible()
        // Types 1004 and 1005 never offer account switching, and every other type shows the button
        // unless showSwitchAccount hides it.
        when (currentLimitType) {
            1004,
            1005,
                -> {
                tvSwitchAccountButton?.gone()
            }

            else -> {
                tvSwitchAccountButton?.visible()
            }
        }
    }

    companion object {
        fun newInstance(
            limitType: Int = 0,
            title: String = "",
            description: String = "",
            positiveText: String = "",
            negativeText: String = "",
            reminderCallback: HealthReminderCallback? = null,
        ): HealthReminderDialog {
            val dialog = HealthReminderDialog().apply {
                // These keys must match the ones read in handleArgumentsData.
                arguments = Bundle().apply {
                    putInt("key_limit_type", limitType)
                    putString("key_title", title)
                    putString("key_desc", description)
                    putString("key_negative_button", negativeText)
                    putString("key_positive_button", positiveText)
                }
            }
            // The callback is set on the instance and is not stored in the bundle.
            dialog.reminderCallback = reminderCallback
            return dialog
        }
    }
}
