/*
 * Starts a Branch session when the activity is created. Once the session callback runs, it opens
 * the section from the deep link, passing null when there is none, and closes itself.
 */
package com.flipboard.branch

import android.os.Bundle
import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class BranchLaunchActivity : ComponentActivity() {

    @Inject
    lateinit var branchProvider: BranchProvider

    @Inject
    lateinit var branchHelper: BranchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        branchProvider.handleAppLaunch(this) { branchDeepLinkInfo ->
            startActivity(
                branchHelper.createSectionIntent(this, branchDeepLinkInfo?.sectionId)
            )
            // Closing right after starting the section intent keeps this activity off the back
            // stack.
            finish()
        }
    }
}
