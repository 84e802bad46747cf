/*
 * Shows one recommended topic, taken from branch link properties on first launch, and lets the
 * user follow it or skip before moving on to sign-in. onCreate binds the views and asks the view
 * model for the link properties. If there are none, it finishes with a cancelled result. Otherwise
 * it renders the topic and wires the two buttons. Follow adds the topic to the shared
 * OnboardingController.topics list, and skip removes any entry with that id. Both then open
 * sign-in and send a first-launch exit event recording the choice.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import app.feed.BranchTopicInfo
import app.ads2.CrashlyticsLogger
import flipboard.core.R
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionTextHelper
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader
import flipboard.login.OnboardingController

/**
 * Activity shown on first launch that recommends a topic to follow.
 */
class RecommendedFollowActivity : RecommendedFollowActivityBase() {
    /**
     * This size is used only for the generated avatar when the topic has no image URL.
     */
    private val avatarSize by this.bindDimen(R.dimen.profile_avatar_size)
    private val viewModel: BranchViewModel2 by viewModels()

    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView

    override fun getScreenName(): String = "recommended_follow_on_first_launch_activity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.recommended_follow_activity)
        loadingView = findViewById(R.id.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(R.id.recommended_follow_activity_name_view)
        avatarView = findViewById(R.id.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(R.id.recommended_follow_activity_proposition_view)
        skipButton = findViewById(R.id.recommended_follow_activity_skip_view)
        followButton = findViewById(R.id.recommended_follow_activity_follow_button)

        val recommendedFollowProperties = viewModel.getBranchLink(this)
        // handleBranchError finishes the activity, so the return stops any button wiring or enter
        // event.
        if (recommendedFollowProperties == null) {
            handleBranchError(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        }

        showTopicInfo(recommendedFollowProperties)

        val activity = this
        followButton.setOnClickListener { view ->
            onFollowClicked(activity, recommendedFollowProperties, view)
        }
        skipButton.setOnClickListener { view ->
            onSkipClicked(activity, recommendedFollowProperties, view)
        }
        // The enter event is sent only after the topic has been rendered successfully.
        viewModel.sendFirstLaunchEnterEvent()
    }

    companion object {
        fun start(activity: FlipboardActivity) {
            activity.startActivity(Intent(activity, RecommendedFollowActivity::class.java))
        }

        private fun onFollowClicked(
            activity: RecommendedFollowActivity,
            recommendedTopicInfo: BranchTopicInfo,
            view: View
        ) {
            // Result code 2 marks a follow. The skip path sets no result of its own.
            activity.setResult(2)
            // The list is copied, edited and assigned back rather than changed in place.
            val updatedTopics = OnboardingController.topics.toMutableList()
            updatedTopics.add(TopicInfo(recommendedTopicInfo.topicId, null, true))
            OnboardingController.topics = updatedTopics
            OnboardingController.showSignIn(activity, activity.screenName)
            activity.viewModel.sendFirstLaunchExitEvent(true)
        }

        private fun onSkipClicked(
            activity: RecommendedFollowActivity,
            recommendedTopicInfo: BranchTopicInfo,
            view: View
        ) {
            val updatedTopics = OnboardingController.topics.toMutableList()
            // Every entry whose remoteid matches the topic id is removed, including duplicates.
            updatedTopics.removeIf { topicId -> topicId.remoteid == recommendedTopicInfo.topicId }
            OnboardingController.topics = updatedTopics
            OnboardingController.showSignIn(activity, activity.screenName)
            activity.viewModel.sendFirstLaunchExitEvent(false)
        }
    }

    private fun showTopicInfo(topicInfo: BranchTopicInfo) {
        loadingView.visibility = View.GONE
        followButton.visibility = View.VISIBLE
        skipButton.visibility = View.VISIBLE
        // This takes the first word of the display name; for example, "Jane Doe" gives "Jane". It
        // is used both as the proposition's first format argument and as the text of the fallback
        // avatar.
        val avatarInitial = topicInfo.displayName.split(" ").first()
        userTitleView.text = topicInfo.displayName
        followPropositionView.text = String.format(
            getString(R.string.recommended_follow_proposition),
            avatarInitial,
            topicInfo.topicTitle
        )

        // Without an image URL, a drawable is generated from the first word. Otherwise the image
        // is loaded and cropped to a circle.
        if (topicInfo.imageUrl == null) {
            val avatarDrawable = SectionTextHelper.createAvatarDrawable(this, avatarInitial, avatarSize)
            avatarView.setImageDrawable(avatarDrawable)
        } else {
            val imageLoader = ImageLoader.with(this)
            imageLoader.load(topicInfo.imageUrl)
                .circleCrop()
                .into(avatarView)
        }
    }

    private fun handleBranchError(throwable: Throwable) {
        CrashlyticsLogger.logException(throwable)
        throwable.printStackTrace()
        val intent = Intent()
        // RESULT_CANCELED with branch_failure set to true lets the caller tell this failure apart
        // from an ordinary cancel.
        intent.putExtra("branch_failure", true)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }
}
