/*
 * Base for the fixed-size compliance dialogs: subclasses supply a layout id, read their arguments
 * and bind their views. onCreateView calls handleArgumentsData before it inflates the layout and
 * initView after it. onStart then caps the window at 335dp by 320dp within the screen, lets it
 * extend into the display cutout and hides the navigation bar. show and dismissAllowingStateLoss
 * log exceptions instead of throwing them.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.taptap.sdk.compliance.extensions.hideNavBar
import com.taptap.sdk.compliance.widget.getScreenHeight
import com.taptap.sdk.compliance.widget.getScreenWidth
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.extensions.toPx
import android.app.Dialog
import android.app.FragmentManager

abstract class AbsDialogFragment : BaseDialogFragment() {
    abstract fun getLayoutResId(): Int
    abstract fun initView(view: View?)
    abstract fun handleArgumentsData(bundle: Bundle)

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Hardware acceleration is set on the window before any content is inflated.
        dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // Subclasses depend on their arguments, so a dialog without arguments closes itself and
        // shows no view.
        if (arguments == null) {
            dismissAllowingStateLoss()
            return null
        }
        // Arguments are read before initView so that subclass fields already hold their values
        // when the views are bound.
        handleArgumentsData(arguments!!)
        val view = inflater?.inflate(getLayoutResId(), container, false) ?: return null
        initView(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Without a window there is nothing to size, so sizing and nav-bar hiding are skipped.
        val dialogWindow = dialog?.window ?: return
        val params = dialogWindow.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            dialogWindow.attributes = params
        }
        dialogWindow.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // 宽度最大 335dp，且不超过屏幕宽度
        val maxWidth: Int = 335f.toPx()
        // The cap is taken against the real screen: a 670px maximum on a 600px-wide screen gives
        // 600.
        params.width = maxWidth.coerceAtMost(activity.getScreenWidth())

        // 高度最大 320dp，且不超过屏幕高度
        val maxHeight: Int = 320f.toPx()
        params.height = maxHeight.coerceAtMost(activity.getScreenHeight())
        // Width and height take effect only once the attributes are assigned back to the window.
        dialogWindow.attributes = params
        dialogWindow.hideNavBar()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // FEATURE_NO_TITLE has to be requested before content is set, so it is done right after
        // the dialog is created.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun dismissAllowingStateLoss() {
        runCatching {
            super.dismissAllowingStateLoss()
        }.onFailure {
            logError("dismissAllowingStateLoss with error", it)
        }
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        runCatching {
            // A failed show is logged with an empty message and does not propagate.
            super.show(manager, tag)
        }.onFailure { logError("", it) }
    }
}
