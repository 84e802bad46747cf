/*
 * Static setter that writes the given BranchProvider straight into the activity's branchProvider
 * field.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

public final class FirstLaunchCoverFieldInjector {
    public static void setBranchSession(FirstLaunchCoverActivity instance, BranchProvider branchSession) {
        instance.branchProvider = branchSession;
    }
}
