/*
 * Collects a real name and ID card number, checks them locally, and submits them for identity
 * verification. newInstance stores the user identifier and an auth-record flag in the arguments
 * and keeps the callback in a field; handleArgumentsData reads those arguments back. initView
 * chooses prompt text by that flag and wires the close, tips and submit clicks. A submit that
 * passes checkIdentityInfo is copied into userEditIdentificationInfo and sent by
 * requestIdentityVerifyInfo, which branches on the returned state. A pair rejected by a business
 * error is remembered, so the same input is refused locally without another request.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.RealNameVerifyCallback
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.IdentityVerifyInfo
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.Prompt
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.util.IdCardUtil
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isBusinessError
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo

/**
 * The callback is held only in this instance, set by newInstance, not in the arguments Bundle.
 */
@SuppressLint("ValidFragment")
class RealNameVerifyDialog : AbsDialogFragment() {
    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_real_name
    }

    private var ivClose: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvRealNameTips: TextView? = null
    private var etUserRealName: EditText? = null
    private var etUserIdentification: EditText? = null
    private var tvFunctionButton: TextView? = null
    private var tvUserAuthorizationVerifyingTips: TextView? = null

    private var llDetailTips: LinearLayout? = null // 关于强制姓名身份证的说明
    private var tvDetailInformationTips: TextView? = null
    /**
     * Set only through newInstance; every use is null-safe, so a dialog built without it closes
     * without reporting.
     */
    private var realNameCallback: RealNameVerifyCallback? = null
    private var userIdentifier: String? = null

    /**
     * True selects the authFailed prompt, skips tip truncation and keeps the detail panel shut;
     * false means a first request using manualAuth.
     */
    private var hasAuthRecord: Boolean = false

    /**
     * Set once the server answers waiting; from then on a button click closes the dialog instead
     * of resubmitting.
     */
    private var isIdentificationInfoVerifying = false

    //用户提交的身份信息
    private val userEditIdentificationInfo: IdentityVerifyInfo =
        IdentityVerifyInfo()

    /**
     * Together with lastInvalidIdName, the last pair rejected by a business error; both are
     * cleared by any success response or non-business failure.
     */
    private var lastInvalidIdCardNum: String = ""

    private var lastInvalidIdName: String = ""

    /**
     * Does nothing when no content view is given.
     */
    override fun initView(contentView: View?) {
        if (contentView == null) {
            return
        }

        tvTitle = contentView.findViewById(R.id.tv_title)
        ivClose = contentView.findViewById(R.id.iv_close)
        tvRealNameTips = contentView.findViewById(R.id.tv_real_name_tips)
        etUserRealName = contentView.findViewById(R.id.et_user_real_name)
        etUserIdentification = contentView.findViewById(R.id.et_user_identification)
        tvFunctionButton = contentView.findViewById(R.id.tv_function_button)

        tvUserAuthorizationVerifyingTips =
            contentView.findViewById(R.id.tv_user_authorization_verifying_tips)
        llDetailTips = contentView.findViewById(R.id.ll_detail_tips)
        tvDetailInformationTips = contentView.findViewById(R.id.tv_detail_information_tips)
        // Lets the full description in the detail panel scroll when it is taller than the view.
        tvDetailInformationTips?.movementMethod = ScrollingMovementMethod.getInstance()
        val realNameText: Prompt?
        if (hasAuthRecord) {//有授权记录
            realNameText = TapComplianceSettings.realNameConfig?.realNameText?.authFailed

        } else {//首次授权请求
            realNameText = TapComplianceSettings.realNameConfig?.realNameText?.manualAuth

        }
        // When the config or the chosen prompt is null, the layout's default texts stay.
        realNameText?.let {
            tvTitle?.text = it.title
            tvRealNameTips?.text = Html.fromHtml(it.description)
            // The same description fills the short tips and the detail panel; only the short tips
            // are truncated below.
            tvDetailInformationTips?.text = Html.fromHtml(it.description)
            tvFunctionButton?.text = it.positiveButtonText
        }
        // lineCount is 0 and layout is null until the TextView has been laid out, so this check
        // relies on running after the text above is measured.
        runOnMain {
            if (!hasAuthRecord) {//首次授权请求
                if (tvRealNameTips?.lineCount ?: 0 > DETAIL_TIPS_MAX_LINE) {
                    val layout = tvRealNameTips?.layout
                    val lineEndIndex =
                        layout?.getLineEnd(DETAIL_TIPS_MAX_LINE - 1) ?: 0
                    val showText =
                        "${(tvRealNameTips?.text.toString()).substring(0, lineEndIndex - TIPS_SUFFIX.length - 3)}...$TIPS_SUFFIX"
                    val ss = SpannableString(showText)
                    // Locates the appended suffix so only it gets the colour and bold spans.
                    val startIndex = showText.indexOf(TIPS_SUFFIX)
                    ss.setSpan(
                        ForegroundColorSpan(Color.parseColor("#00D9C5")),
                        startIndex,
                        startIndex + TIPS_SUFFIX.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ss.setSpan(
                        StyleSpan(Typeface.BOLD),
                        startIndex,
                        startIndex + TIPS_SUFFIX.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    tvRealNameTips?.text = ss
                }
            }

        }
        ivClose.visible()
        // While the detail panel is open, the first tap on close, tips or button only hides it;
        // the next tap acts.
        ivClose?.setOnClickListener {
            if (isDetailTipsShowing()) {
                return@setOnClickListener
            }
            realNameCallback?.onCloseRealName()
            dismissAllowingStateLoss()
        }
        // On first requests the short tips open the full description, matching the suffix shown
        // after truncation.
        tvRealNameTips?.setOnClickListener {
            if (isDetailTipsShowing()) {
                return@setOnClickListener
            }
            if (!hasAuthRecord) {
                llDetailTips.visible()
            }
        }
        tvFunctionButton?.setDebounceClickListener {
            if (isDetailTipsShowing()) {
                return@setDebounceClickListener
            }
            // In the waiting state the button closes the dialog without calling the callback.
            if (isIdentificationInfoVerifying) {
                dismissAllowingStateLoss()
                return@setDebounceClickListener
            }
            if (checkIdentityInfo()) {
                requestIdentityVerifyInfo()
            }
        }
    }

    /**
     * Doubles as a dismiss action: returns true after hiding a visible panel, so callers drop that
     * tap.
     */
    private fun isDetailTipsShowing(): Boolean {
        if (llDetailTips?.visibility == View.VISIBLE) {
            llDetailTips.gone()
            return true
        }
        return false
    }

    companion object {
        /**
         * Defaults give an empty identifier, first-request mode and no callback.
         */
        fun newInstance(
            userIdentity: String = "",
            hasAuthRecord: Boolean = false,
            callback: RealNameVerifyCallback? = null
        ): RealNameVerifyDialog {
            val fragment = RealNameVerifyDialog()
            val bundle = Bundle()
            bundle.putString("user_identifier", userIdentity)
            bundle.putBoolean("key_has_auth_record", hasAuthRecord)
            fragment.arguments = bundle
            fragment.realNameCallback = callback
            return fragment
        }

        private const val TIPS_SUFFIX = " 详细内容"
        private const val DETAIL_TIPS_MAX_LINE = 3
    }

    /**
     * Reads back the keys newInstance wrote; a missing key yields null and false.
     */
    override fun handleArgumentsData(bundle: Bundle) {
        userIdentifier = bundle.getString("user_identifier")
        hasAuthRecord = bundle.getBoolean("key_has_auth_record")
    }

    /**
     * Checks stop at the first failure with a toast: empty name, empty ID number, then
     * IdCardUtil's format check. Only when all pass are the values copied into
     * userEditIdentificationInfo, so requestIdentityVerifyInfo sees validated input.
     */
    private fun checkIdentityInfo(): Boolean {
        val name = etUserRealName?.editableText?.toString()
        val identificationNumber = etUserIdentification?.editableText?.toString()
        if (name.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.context, "姓名不能为空")
            return false
        }
        if (identificationNumber.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.context, "身份信息不能为空")
            return false
        }
        if (!IdCardUtil.isValidatedIdCard(identificationNumber)) {
            ComplianceUIHelper.showToast(TapTapKit.context, "请输入正确的身份证号码")
            return false
        }
        userEditIdentificationInfo.name = name
        userEditIdentificationInfo.idCard = identificationNumber
        return true
    }

    private fun requestIdentityVerifyInfo() {
        val userEditName = userEditIdentificationInfo.name
        val userEditIdCard = userEditIdentificationInfo.idCard
        // Guards against being called before checkIdentityInfo has stored both values.
        if (userEditName.isEmpty() || userEditIdCard.isNullOrEmpty()) {
            return
        }
        if (userEditName == lastInvalidIdName && userEditIdCard == lastInvalidIdCardNum) {//上次提交的验证失败的用户信息，再次点击提交返回提示
            ComplianceUIHelper.showToast(TapTapKit.context, "认证未通过，请提交真实信息")
            return
        }
        // Disabled while the request runs to block double submission; each result branch decides
        // whether to re-enable it.
        tvFunctionButton?.isEnabled = false
        IdentityVerifyApi.requestIdentityVerifyInfoManually(
            userEditName,
            userEditIdCard,
            object :
                TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) {
                    logInfo("requestIdentityVerifyInfoManually success: result=$result")
                    // Any successful response clears the remembered rejection, even a non-pass
                    // state, so that pair may be sent again.
                    lastInvalidIdName = ""
                    lastInvalidIdCardNum = ""
                    when (result.verifyState) {
                        "pass" -> {
                            ComplianceUIHelper.showToast(TapTapKit.context, "提交成功")
                            tvFunctionButton?.isEnabled = true
                            realNameCallback?.onRealNameResult(result)
                            dismissAllowingStateLoss()
                        }

                        "waiting" -> {
                            // Hides the inputs and short tips, shows the pending text and keeps
                            // the button disabled; authWaiting supplies the text when configured.
                            tvFunctionButton?.isEnabled = false
                            isIdentificationInfoVerifying = true
                            tvUserAuthorizationVerifyingTips.visible()
                            tvRealNameTips.gone()
                            etUserRealName.gone()
                            etUserIdentification.gone()
                            TapComplianceSettings.realNameConfig?.realNameText?.authWaiting?.let {
                                tvUserAuthorizationVerifyingTips?.text =
                                    Html.fromHtml(it.description)
                                tvFunctionButton?.text = it.positiveButtonText
                            }
                        }

                        else -> {
                            tvFunctionButton?.isEnabled = true
                            isIdentificationInfoVerifying = false
                            ComplianceUIHelper.showToast(TapTapKit.context, "认证未通过，请提交真实信息")
                        }
                    }
                }

                override fun onFail(exception: TapTapException) {
                    // A ServerError's own message is shown when non-null; other exceptions, or a
                    // null message, fall back to the fixed text.
                    val errorMsg =
                        when (exception) {
                            is TapHttpException.ServerError -> {
                                exception.error.msg
                            }

                            else -> {
                                null
                            }

                        } ?: "认证未通过，请提交真实信息"
                    ComplianceUIHelper.showToast(TapTapKit.context, errorMsg)
                    logError(
                        "requestIdentityVerifyInfoManually failed: cause=${exception.message}",
                        exception
                    )
                    tvFunctionButton?.isEnabled = true
                    // Only business errors remember the rejected pair; other failures clear it so
                    // the same input can be retried.
                    if (exception.isBusinessError()) {
                        lastInvalidIdName = userEditIdentificationInfo.name
                        lastInvalidIdCardNum = userEditIdentificationInfo.idCard ?: ""
                    } else {
                        lastInvalidIdName = ""
                        lastInvalidIdCardNum = ""
                    }
                }
            })
    }
}
