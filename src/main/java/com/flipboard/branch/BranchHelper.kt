/*
 * Contract for the app-side hooks that the Branch code calls: a feature check, storing a deep-link
 * target, and building section and share-link intents.
 */
package com.flipboard.branch

import android.content.Context
import android.content.Intent
import app.feed.BranchTopicInfo

interface BranchHelper {
    fun isEnabled(): Boolean

    fun storeDeepLinkTarget(sectionId: String?, audienceSectionId: String?)

    fun createSectionIntent(context: Context, sectionIdToOpen: String?): Intent

    fun createBranchUrlIntent(context: Context, branchUrl: String, properties: BranchTopicInfo): Intent
}
