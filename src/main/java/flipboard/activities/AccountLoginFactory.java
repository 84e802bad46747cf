/*
 * Static factory that builds a new AccountLoginActivity.LoginState around the given BranchProvider
 * on every call.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import factories.ContextSource;

public final class AccountLoginFactory implements ContextSource {
    public static AccountLoginActivity.LoginState create(BranchProvider branchSession) {
        return new AccountLoginActivity.LoginState(branchSession);
    }
}
