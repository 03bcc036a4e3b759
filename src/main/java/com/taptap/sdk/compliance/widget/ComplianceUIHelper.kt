/*
 * Shows and dismisses the compliance loading dialog and posts toasts on the main thread; at most
 * one dialog is kept, because showLoading always dismisses the previous one first.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.widget.dialog.ComplianceLoadingDialog
import com.taptap.sdk.kit.internal.logError

internal object ComplianceUIHelper {
    /**
     * Set only after show succeeds, so a failed show leaves it null and dismissLoading then does
     * nothing.
     */
    private var loadingDialog: ComplianceLoadingDialog? = null

    /** Shows the loading overlay over [activity]; a loading already shown is replaced. */
    fun showLoading(activity: Activity) {
        dismissLoading()
        if (activity.isFinishing) return
        val dialog = ComplianceLoadingDialog()
        // If show throws, the failure is logged and the dialog is not kept.
        runCatching {
            dialog.show(activity.fragmentManager, "ComplianceLoadingDialog")
            loadingDialog = dialog
        }.onFailure { logError("showLoading failed", it) }
    }

    fun dismissLoading() {
        // Allows the dismissal even after the activity has saved its state.
        loadingDialog?.dismissAllowingStateLoss()
        loadingDialog = null
    }

    fun showToast(context: Context, text: String) {
        dispatchMain { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}
