/*
 * Sets the injected members of a BranchLaunchActivity (the activity component calls it).
 */
package com.flipboard.branch;

public final class BranchLaunchActivityInjector {
    private BranchLaunchActivityInjector() {
    }

    public static void injectBranchProvider(BranchLaunchActivity instance, BranchProvider branchProvider) {
        instance.branchProvider = branchProvider;
    }

    public static void injectBranchHelper(BranchLaunchActivity instance, BranchHelper branchHelper) {
        instance.branchHelper = branchHelper;
    }
}
