/*
 * Supplies the activity-scoped LoginState view model. Repeated calls return the same instance
 * while the activity's view model store lives.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

class LoginViewModelProvider(private val activity: FragmentActivity) : () -> AccountLoginActivity.LoginState {
    override fun invoke(): AccountLoginActivity.LoginState {
        return ViewModelProvider(activity).get(AccountLoginActivity.LoginState::class.java)
    }
}
