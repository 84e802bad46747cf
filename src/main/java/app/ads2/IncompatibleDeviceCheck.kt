package app.ads2

import dialogs.AlertDialogFragment
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.service.AppManager

internal class IncompatibleDeviceCheck(private val activity: BaseActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isResumed) {
            FirstLaunchUtil.setDialogShowing(false)
            return
        }
        if (!AppManager.current().isScreenSizeOk) {
            // Don't warn the user with an incompatible device too frequently, make sure the warning hasn't been shown recently.
            if (FirstLaunchUtil.shouldWarn("compat")) {
                val dialog = AlertDialogFragment()
                dialog.setPositiveButtonRes(R.string.ok_button)
                dialog.setMessageRes(R.string.incompatible_device)
                dialog.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }
}
