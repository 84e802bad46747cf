/*
 * Handles the login response for ServiceLoginActivity. A successful UserInfo goes to
 * loginWithUserInfo, and a failed one is thrown as an IOException carrying the server's error
 * message.
 */
package flipboard.activities

import flipboard.core.R
import flipboard.model.UserInfo
import flipboard.service.DialogUtils
import rx.DisposableObserver
import java.io.IOException

class ServiceLoginCallback(private val activity: ServiceLoginActivity) : DisposableObserver<UserInfo>() {

    /**
     * @throws IOException if the [UserInfo] result is not successful
     */
    public override fun onNext(result: UserInfo) {
        if (result.success) {
            activity.loginWithUserInfo(result)
        } else {
            throw IOException(result.errormessage)
        }
    }

    public override fun onError(e: Throwable) {
        // Shows only a generic title and message, and skips the dialog once the activity is no
        // longer active.
        if (activity.isActive()) {
            DialogUtils.showErrorDialog(activity, activity.getString(R.string.generic_login_err_title),
                    activity.getString(R.string.generic_login_err_msg), true)
        }
    }
}
