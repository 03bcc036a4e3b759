/*
 * Shows a prompt asking the user to authorize real-name verification through TapTap, filling its
 * title, HTML body and button labels from the real-name config. newInstance stores the two flags
 * in the arguments, which handleArgumentsData reads back, while the callback is set directly on
 * the fragment instance. The agree button disables itself and calls TapAuthorizationApi, and each
 * result is forwarded to the ComplianceAuthorizationCallback: success or manual routing dismisses
 * the dialog, while cancel or failure re-enables the button. A touch listener on the WebView
 * decides whether it or the enclosing ScrollView scrolls.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.taptap.sdk.compliance.ComplianceAuthorizationCallback
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.TapAuthorizationCallback
import com.taptap.sdk.compliance.api.TapAuthorizationApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.logInfo

@SuppressLint("ValidFragment")
internal class TapAuthorizationDialog : AbsDialogFragment() {

    private var tvTitle: TextView? = null
    private var ivClose: ImageView? = null
    private var webContent: WebView? = null
    private var tvAgreeUseButton: TextView? = null
    private var tvDisagreeUseButton: TextView? = null
    private var rootContainer: ScrollView? = null

    private var isTapUser: Boolean = false
    private var useManual: Boolean = false

    companion object {

        fun newInstance(
            isTapUser: Boolean,
            useManual: Boolean,
            callback: ComplianceAuthorizationCallback? = null
        ): TapAuthorizationDialog {
            val args = Bundle()
            val fragment = TapAuthorizationDialog()
            args.putBoolean("key_is_tap_user", isTapUser)
            args.putBoolean("key_use_manual", useManual)
            fragment.arguments = args
            fragment.authorizationCallback = callback
            return fragment
        }
    }

    private var authorizationCallback: ComplianceAuthorizationCallback? = null

    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_tap_authorization
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView(view: View?) {
        if (view == null) {
            return
        }
        // The nested-scroll handling below needs the layout root to be a ScrollView; with any
        // other root this stays null.
        rootContainer = view as? ScrollView
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)
        webContent = view.findViewById(R.id.web_content)
        tvAgreeUseButton = view.findViewById(R.id.tv_agree_use_button)
        tvDisagreeUseButton = view.findViewById(R.id.tv_disagree_use_button)
        ivClose.visible()
        ivClose?.setOnClickListener {
            authorizationCallback?.onCloseRealName()
            dismissAllowingStateLoss()
        }

        tvAgreeUseButton?.setOnClickListener {
            // Disabled before the request so repeated taps cannot start parallel authorizations;
            // only onCancel and onFail turn it back on.
            setAgreeClickable(false)
            authorizeFromTapTap()
        }

        tvDisagreeUseButton?.setOnClickListener {
            // Passes false, whereas the manual route reached from authorizeFromTapTap passes true.
            authorizationCallback?.goToRealNameManual(false)
            dismissAllowingStateLoss()
        }

        webContent?.setOnTouchListener { _, event ->
            val action = event.action
            if (action == MotionEvent.ACTION_MOVE) {
                val size = event.historySize
                if (size > 0) {
                    // True when Y grew across the batched samples, e.g. 100 then 140; that sign
                    // picks the direction passed to both canScrollVertically calls.
                    val scrollDirection =
                        event.getHistoricalY(size - 1) > event.getHistoricalY(0)
                    val tapVerticalScrollable =
                        webContent?.canScrollVertically(if (scrollDirection) 1 else -1)
                    val rootVerticalScrollable =
                        rootContainer?.canScrollVertically(if (scrollDirection) 1 else -1)
                    // The parent may intercept only when the WebView itself sits at scroll offset
                    // 0; otherwise the WebView keeps the gesture.
                    if (scrollDirection && (webContent?.scrollY == 0 || rootContainer!!.scrollY == 0)) {
                        // 向上滑动
                        webContent?.requestDisallowInterceptTouchEvent(webContent?.scrollY != 0)
                    } else {
                        // 向下滑动
                        webContent?.requestDisallowInterceptTouchEvent(
                            tapVerticalScrollable == true || rootVerticalScrollable != true
                        )
                    }
                }
            }
            // Returning false leaves the event to the WebView's own handling, so it still scrolls
            // and responds to taps.
            false
        }
        val realNameConfig = TapComplianceSettings.getRealNameConfig()
        // The chain yields null if any link is null, and because apply is inline, the return below
        // leaves initView entirely, keeping the layout's default texts.
        realNameConfig?.realNameText?.tapAuth.apply {
            logInfo("authorization web content: prompt=$this")
            if (this == null) {
                return
            }
            tvTitle?.text = title
            val content = description ?: ""
            logInfo("authorization web content: $content")
            // The description is rendered as UTF-8 HTML with no base URL or history entry.
            webContent?.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
            tvAgreeUseButton?.text = positiveButtonText
            tvDisagreeUseButton?.text = negativeButtonText
            // The disagree button shows only for manual verification: isTapUser false and
            // useManual true.
            if (!isManualIdentify()) {
                tvDisagreeUseButton.gone()
            }
        }
    }

    private fun authorizeFromTapTap() {
        val activity: Activity = activity
        TapAuthorizationApi.checkAuthorizationFromTapTap(
            activity, object : TapAuthorizationCallback {
                override fun onSuccess(identifyState: IdentityVerifyState) {
                    authorizationCallback?.onRealNameSuccess(identifyState)
                    dismissAllowingStateLoss()
                }

                override fun onCancel() {
                    setAgreeClickable(true)
                }

                override fun onFail(e: Throwable?) {
                    setAgreeClickable(true)
                }

                // Forwards without dismissing, so the dialog stays open and the agree button stays
                // disabled.
                override fun goToUnderReview() {
                    authorizationCallback?.goToUnderReview()
                }

                override fun goToRealNameManual() {
                    authorizationCallback?.goToRealNameManual(true)
                    dismissAllowingStateLoss()
                }
            }
        )
    }

    override fun handleArgumentsData(bundle: Bundle) {
        isTapUser = bundle.getBoolean("key_is_tap_user")
        useManual = bundle.getBoolean("key_use_manual")
    }

    private fun isManualIdentify(): Boolean {
        return !isTapUser && useManual
    }

    private fun setAgreeClickable(clickable: Boolean) {
        tvAgreeUseButton?.isClickable = clickable
    }

    /**
     * The WebView is torn down after the fragment; any error from destroy is printed, not
     * rethrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            webContent?.destroy()
            webContent = null
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
