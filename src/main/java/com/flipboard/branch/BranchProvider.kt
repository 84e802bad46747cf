/*
 * Contract for starting the Branch session at launch, reading the latest referring parameters,
 * producing share-link intents as a flow, and reporting whether the first launch came through
 * Branch.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import feed.BranchDeepLinkInfo
import app.feed.BranchTopicInfo
import kotlinx.coroutines.flow.Flow

interface BranchProvider {
    fun handleAppLaunch(activity: Activity, onSessionInitialized: (BranchDeepLinkInfo?) -> Unit)
    fun getReferringParams(context: Context): BranchTopicInfo?
    suspend fun getBranchDeepLink(context: Context, properties: BranchTopicInfo): Flow<Intent>
    fun isOpenedViaBranch(): Boolean
}
