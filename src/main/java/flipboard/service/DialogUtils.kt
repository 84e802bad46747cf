/*
 * Small helpers for the dialogs screens show while they work: a loading or authenticating
 * progress dialog kept under a tag (so it can be dismissed by that tag later), and an error alert
 * that can close the screen when it goes away.
 */
package flipboard.service

import android.app.Activity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import dialog.AlertDialogBuilder
import dialog.DialogCallback
import dialogs.AlertDialogFragment
import dialogs.ProgressDialogFragment
import flipboard.core.R

/** The name some callers give these helpers. */
typealias DialogHelper = DialogUtils

object DialogUtils {

    @JvmStatic
    fun setTitle(builder: AlertDialogBuilder, title: CharSequence): AlertDialogBuilder = builder.setTitle(title)

    @JvmStatic
    fun showLoadingDialog(activity: Activity?) = showProgress(activity, R.string.loading, "loading")

    @JvmStatic
    fun showAuthenticatingDialog(activity: Activity?) = showProgress(activity, R.string.signing_in, "authenticating")

    private fun showProgress(activity: Activity?, messageRes: Int, tag: String) {
        if (activity !is FragmentActivity || activity.supportFragmentManager.findFragmentByTag(tag) != null) return
        ProgressDialogFragment().apply {
            setMessageRes(messageRes)
            isCancelable = false
        }.show(activity, tag)
    }

    /** Dismisses the dialog fragment shown under [tag], if any. */
    @JvmStatic
    fun dismissDialog(activity: Activity?, tag: String) {
        if (activity !is FragmentActivity) return
        (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /** [dismissDialog] from any thread. */
    @JvmStatic
    fun dismissDialogOnMainThread(activity: Activity?, tag: String) {
        activity?.runOnUiThread { dismissDialog(activity, tag) }
    }

    /** Shows an error alert with an OK button; with [finishActivityOnDismiss] the activity closes when it goes away. */
    @JvmStatic
    fun showErrorDialog(activity: Activity?, title: CharSequence?, message: CharSequence?, finishActivityOnDismiss: Boolean) {
        if (activity == null) return
        AlertDialogFragment().apply {
            setTitle(title)
            setMessage(message)
            setPositiveButtonRes(R.string.ok_button)
            if (finishActivityOnDismiss) {
                setCallback(object : DialogCallback() {
                    override fun onDismiss(dialog: DialogFragment) {
                        activity.finish()
                    }
                })
            }
        }.show(activity, "error")
    }
}
