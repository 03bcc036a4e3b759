/*
 * Full-screen, non-cancelable, transparent loading overlay that spins an image. onCreateView
 * inflates a fixed layout and needs no arguments. onViewCreated loads the rotation animation and
 * starts it. onStart removes dimming and stretches the window over the whole screen, including the
 * cutout area. The animation is kept in mAnimation so that both dismiss paths can cancel it and
 * release it, and any failure there is logged.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.extensions.fixHoloThemeIssue
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.extensions.visible

class ComplianceLoadingDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialog?.window?.apply {
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            decorView?.setPadding(
                0,
                0,
                0,
                0
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater?.inflate(
            R.layout.compliance_loading_dialog, container, false
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is null when no inflater was given, and then no animation is started.
        if (view == null) return
        val ivLoading = view.findViewById<ImageView>(R.id.iv_toast_loading)
        val flLoading = view.findViewById<FrameLayout>(R.id.fl_toast_loading)
        // The loading container is made visible explicitly, so it shows whatever visibility the
        // layout gives it.
        flLoading.visible()
        //加载动画
        mAnimation = AnimationUtils.loadAnimation(
            activity,
            R.anim.compliance_anim_loading
        )
        //匀速
        mAnimation?.setInterpolator(LinearInterpolator())
        // The image is set before the animation starts, so the rotation applies to the loading
        // drawable.
        ivLoading?.setImageResource(R.drawable.compliance_loading)
        ivLoading?.startAnimation(mAnimation)
    }

    /**
     * The animation is held here only so that dismiss and dismissAllowingStateLoss can cancel it.
     */
    private var mAnimation: Animation? = null

    override fun onStart() {
        super.onStart()
        // 处理 holo 主题问题
        dialog?.fixHoloThemeIssue()

        // With dimming cleared, the screen behind the transparent overlay keeps its normal
        // brightness.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        //背景透明
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val dialogWindow: Window? = dialog.window
        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes
        // MATCH_PARENT in both directions fills the screen, unlike the 335dp by 320dp cap that
        // AbsDialogFragment applies.
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (dialog != null && dialog.window != null) {
            val window = dialog.window
            val decorView = window?.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window?.attributes = lp
            }
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // The changed layout params only reach the window when they are assigned back here.
        dialog.window?.attributes = lp
        // The fullscreen flag is set again here, while the dialog window exists.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    override fun dismiss() {
        runCatching {
            super.dismiss()
            // The animation is cancelled only after super dismisses without error; if super
            // throws, cancelling is skipped and the message is logged, or an empty string when the
            // message is null.
            mAnimation?.cancel()
            mAnimation = null
        }.onFailure { logError(it.message ?: "", it) }
    }

    override fun dismissAllowingStateLoss() {
        runCatching {
            super.dismissAllowingStateLoss()
            mAnimation?.cancel()
            mAnimation = null
        }.onFailure { logError(it.message ?: "", it) }
    }
}
