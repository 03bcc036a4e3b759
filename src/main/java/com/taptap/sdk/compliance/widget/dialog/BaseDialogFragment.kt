/*
 * Shared base for the compliance dialogs: on start every dialog window gets a transparent
 * background, zero decor padding and no cancelling by back or outside touch. Exceptions from
 * onActivityCreated are printed instead of thrown, and on resume the host activity is told that it
 * has window focus.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle

open class BaseDialogFragment : DialogFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        runCatching {
            super.onActivityCreated(savedInstanceState)
        }.onFailure { it.printStackTrace() }
    }

    override fun onStart() {
        super.onStart()
        //背景透明
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        adaptPaddingIssue()
    }

    override fun onResume() {
        super.onResume()
        adaptBlackScreenIssue()
    }

    private fun adaptPaddingIssue() {
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
    }

    private fun adaptBlackScreenIssue() {
        // Focus is only signalled to an attached activity that is not finishing.
        if (activity != null && activity?.isFinishing == false) {
            activity?.onWindowFocusChanged(true)
        }
    }
}
