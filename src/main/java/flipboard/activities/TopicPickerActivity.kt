/*
 * Runs the first-launch topic picker. Each time the screen starts, it fetches recommended topics
 * and shows them as rows of up to four tag views that the user toggles until enough are picked.
 * TopicPickerViewModel holds the picks and the ids shown, keyed by remoteid, and the click
 * handler, the row binding and the continue button all read that same map. Continue saves the
 * picks and moves on to recommended follows or sign-in. The login button skips picking and goes to
 * launch once login completes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.TopicRowLayout as TopicList
import ads.TopicTagViewLayout as TopicRowView
import app.ads2.CrashlyticsLogger
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import com.flipboard.branch.BranchProvider
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.section.SectionTextHelper
import flipboard.login.OnboardingController
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import rx.DisposableObserver

open class TopicPickerActivity : TopicPickerActivityBase() {

    override fun getScreenName(): String = "topic_picker"

    protected open val navFrom = "firstlaunch"

    /**
     * Computed once on first use, so the enter and exit events of this screen report the same
     * category; launches opened via Branch get branch_firstlaunch.
     */
    private val eventCategory by lazy {
        when {
            viewModel.isBranchFirstLaunch() -> UsageEvent.EventCategory.branch_firstlaunch
            else -> UsageEvent.EventCategory.firstlaunch
        }
    }

    private val loginButton by bindView<View>(R.id.topic_picker_login_button)
    private val continueButton by bindView<IconButton>(R.id.topic_picker_continue_button)
    private val legalInfoTextView by bindView<TextView>(R.id.topic_picker_tos_and_privacy_policy)

    private val retryButton by bindView<View>(R.id.topic_picker_retry_button)

    private val brandRedColor by bindColor(R.color.brand_red)
    private val brandRed50Color by bindColor(R.color.brand_red_50)

    protected val viewModel by lazy { ViewModelProvider(this).get(TopicPickerViewModel::class.java) }

    override fun createViewModel(): TopicPickerViewModel = viewModel

    private val tagClickListener = View.OnClickListener { v -> onTopicTagClick(v) }

    private lateinit var topicPickerAdapter: TopicPickerAdapter

    private var topicsDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The sign-up is shown on top, but the setup below still runs either way.
        if (OnboardingController.hasPendingAccountDetails()) {
            OnboardingController.showSignUp(this, navFrom);
        }

        touchEnabled = false
        setContentView(R.layout.topic_picker)

        topicPickerAdapter = TopicPickerAdapter()
        findViewById<RecyclerView>(R.id.topic_picker_list).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, LinearLayoutManager.VERTICAL, false)
            adapter = topicPickerAdapter
        }

        updateContinueButton()

        continueButton.setOnClickListener { onContinueClick(it) }
        loginButton.setOnClickListener { onLoginClick(it) }

        SectionTextHelper.setTermsText(legalInfoTextView, navFrom)
        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    override fun onStart() {
        super.onStart()

        // Topics load on every start, not only on create, because onStop disposes the request; a
        // picker that is stopped mid-load fetches again when it starts.
        loadTopics(topicPickerAdapter, false)
    }

    override fun onStop() {
        // Cancels an in-flight topic request so its callbacks cannot touch the views after the
        // screen stops.
        topicsDisposable?.dispose()
        topicsDisposable = null
        super.onStop()
    }

    /**
     * Marks first launch done before leaving. The new-task and clear-task flags drop this picker
     * and everything below it from the back stack.
     */
    protected open fun navigateToLaunch(existingUser: Boolean) {
        markFirstLaunchDone(existingUser)
        val intent = LaunchActivity.createIntentForSection(this, navFrom).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("from_first_launch", true)
        }
        startActivity(intent)
    }

    protected fun markFirstLaunchDone(existingUser: Boolean) {
        OnboardingController.completeFirstLaunch(existingUser, navFrom)
    }

    protected open val recommendedTopics: Observable<List<TopicInfo>>
        get() {
            // A null editorialResults becomes an empty list, which loadTopics treats as a failure.
            val recommendedTopics = FlipboardManager.instance.accountService.apiService.getRecommendedBoards()
            return recommendedTopics.subscribeOnIoThread()
                .observeOnMainThread()
                .map { it.editorialResults ?: emptyList() }
        }

    protected open fun finishWithTopics() {
        // Save the topics
        OnboardingController.topics = viewModel.selectedTopics.values.toList()

        // Branch data with something to follow leads to the recommended follow screen
        val branchData = viewModel.getBranchData(this)
        // Referring Branch data with a followTarget leads to recommended follows instead of
        // sign-in.
        if (branchData?.followTarget != null) {
            RecommendedFollowActivity.start(this)
        } else {
            // Otherwise continue with a sign in
            OnboardingController.showSignIn(this, navFrom)
        }
    }

    private fun onContinueClick(v: View) {
        submitExitUsage(false)
        finishWithTopics()
    }

    private fun onLoginClick(v: View) {
        submitExitUsage(true)
        // Usage records this exit as an existing user. Only a completed sign-up or login leads on
        // to launch; otherwise the user stays on the picker.
        AccountLoginActivity.startForResult(this, navFrom, isLoginOnly = true, inFirstLaunch = true, showSkipButton = false, requestCode = 24242) { result ->
            if (result.isSignUpOrLoginCompleted) {
                navigateToLaunch(true)
            }
        }
    }

    private fun onTopicTagClick(sender: View) {
        // The tag is the TopicInfo set in bindRow, so this cast relies on the tag view having been
        // bound.
        val topicInfo = sender.tag as TopicInfo

        // The view's selected flag and the map change together. The map is what bindRow reads when
        // views are recycled.
        if (sender.isSelected) {
            sender.isSelected = false
            viewModel.selectedTopics.remove(topicInfo.remoteid)
        } else {
            sender.isSelected = true
            viewModel.selectedTopics[topicInfo.remoteid] = topicInfo
        }

        updateContinueButton()
    }

    private fun submitExitUsage(isExistingUser: Boolean) {
        // number_items is the count of distinct topic ids bound to rows so far, and tap_count is
        // the number selected now, not the number of taps.
        UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.number_items, viewModel.seenRemoteIds.size)
            set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.success, 1)
        }.submit()
    }

    private fun updateContinueButton() {
        val selectedTopicsCount = viewModel.selectedTopics.size
        // MAX_TOPICS_TO_FOLLOW is 3 and works as a minimum. With 0 picked, the text asks for at
        // least 3; with 1 picked, it asks for 2 more. From 3 upward, the button is enabled with
        // the full brand red.
        if (selectedTopicsCount < MAX_TOPICS_TO_FOLLOW) {
            if (viewModel.selectedTopics.size == 0) {
                continueButton.setText(getString(R.string.choose_at_least_n_to_continue, MAX_TOPICS_TO_FOLLOW))
            } else {
                continueButton.setText(getString(R.string.choose_n_more_to_continue, MAX_TOPICS_TO_FOLLOW - viewModel.selectedTopics.size))
            }
            continueButton.setBackgroundTintColor(brandRed50Color)
            continueButton.isEnabled = false
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(brandRedColor)
        }
    }

    private fun loadTopics(adapter: TopicPickerAdapter, isRetry: Boolean) {
        // Hides any retry button left from an earlier failure and shows the loading row while the
        // request runs.
        retryButton.visibility = View.GONE
        adapter.showLoading()

        // doOnSubscribe stores the subscription so onStop can dispose it; all view updates happen
        // in the side-effect operators, not in the observer.
        recommendedTopics
                .observeOnMainThread()
                .doOnNext { topics ->
                var mainListTopics: List<TopicInfo>? = topics

                // An empty list is turned into null so it takes the same error path as a missing
                // one.
                if (mainListTopics?.isEmpty() == true) {
                    mainListTopics = null
                }

                val nonNullMainListTopics = mainListTopics?.toMutableList()
                if (nonNullMainListTopics != null) {
                    // The Branch topic is not part of the response, so it is injected into the results
                    val branchTopic = viewModel.createBranchTopic(this@TopicPickerActivity)
                    // A referral topic starts selected, so it counts toward the minimum.
                    if (branchTopic != null) {
                        // Add the topic to the results and pre-select it for the user.
                        viewModel.selectedTopics[branchTopic.remoteid] = branchTopic
                        // Remove the branch topic from the results if it exists there too.
                        nonNullMainListTopics.removeIf { it.remoteid == branchTopic.remoteid }
                        // Removing before inserting at 0 keeps one copy: [A, B, C] with Branch
                        // topic B becomes [B, A, C], with B already picked.
                        nonNullMainListTopics.add(0, branchTopic)
                    }

                    adapter.setTopics(nonNullMainListTopics)
                    adapter.showTopicsList()
                    // Refreshed because the preselected Branch topic may already count toward the
                    // minimum.
                    updateContinueButton()
                } else {
                    // An exception thrown inside doOnNext becomes an error for the stream, so it
                    // reaches the doOnError handler below.
                    throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                }
            }
                .doOnError { e ->
                adapter.hideAll()
                AndroidUtils.showShortToastRes(this, R.string.please_try_again_later)
                // The message records whether this failure followed a retry.
                CrashlyticsLogger.logException(IllegalStateException(if (isRetry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker", e))

                // Display retry button
                retryButton.visibility = View.VISIBLE
                // Each retry passes isRetry as true and replaces this listener; loadTopics hides
                // the button again when it starts.
                retryButton.setOnClickListener { loadTopics(adapter, true) }
            }
                .doOnSubscribe { topicsDisposable = it }
                .subscribe(DisposableObserver())
    }

    /**
     * Shows whatever rows rowBuilder exposes for its current state. The state setters call
     * notifyDataSetChanged but setTopics does not, so showTopicsList must follow setTopics.
     */
    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /** Groups the topics into rows of up to four */
        private val rowBuilder: TopicList = TopicList(this@TopicPickerActivity, 4)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopicRowViewHolder) {
                // Only topic rows are bound. For them, the visible row is cast to TopicsRow, so
                // any non-loading view type must come with that row class.
                holder.bindRow(rowBuilder.visibleRows[position] as TopicList.TopicRow.TopicsRow)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is the loading row; every other type gets a topic row with four slots,
            // matching rowBuilder's row size of 4.
            if (viewType == 1) {
                return LoadingViewHolder(parent)
            }
            return TopicRowViewHolder(4)
        }

        fun setTopics(mainListTopics: List<TopicInfo>) {
            rowBuilder.setTopics(mainListTopics)
        }

        fun hideAll() {
            rowBuilder.state = TopicList.TopicsViewState.HIDE_ALL
            notifyDataSetChanged()
        }

        fun showLoading() {
            rowBuilder.state = TopicList.TopicsViewState.LOADING
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            rowBuilder.state = TopicList.TopicsViewState.TOPICS_LIST
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return rowBuilder.visibleRows.size
        }

        override fun getItemViewType(position: Int): Int {
            return rowBuilder.visibleRows[position].type
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))

    private inner class TopicRowViewHolder(maxTopicsPerRow: Int) : RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, maxTopicsPerRow)) {
        private val tagViews: List<TopicTagView>

        init {
            tagViews = (itemView as TopicRowView).topicTagViews
            for (tagView in tagViews) {
                // All slots share one listener, which finds its topic through the clicked view's
                // tag.
                tagView.setOnClickListener(tagClickListener)
                tagView.touchScalingEnabled = true
            }
        }

        /**
         * Fills the first topics.size slots and hides the rest: a row with 2 topics shows slots 0
         * and 1 and sets slots 2 and 3 to GONE with their text cleared. Selection is read back
         * from the map so that recycled views match the user's picks.
         */
        fun bindRow(topicRow: TopicList.TopicRow.TopicsRow) {
            val topics = topicRow.topics
            var i = 0
            for (tagView in tagViews) {
                if (i < topics.size) {
                    val topicInfo = topics[i]
                    // Ids are recorded when a row is bound, so seenRemoteIds holds the topics
                    // shown, and the set drops repeats when rows are rebound.
                    viewModel.seenRemoteIds.add(topicInfo.remoteid)
                    tagView.tag = topicInfo
                    tagView.setTopicText(topicInfo.title)
                    tagView.isSelected = viewModel.selectedTopics.containsKey(topicInfo.remoteid)
                    tagView.visibility = View.VISIBLE
                } else {
                    tagView.text = null
                    tagView.visibility = View.GONE
                }
                i++
            }
        }
    }

    /**
     * As a ViewModel, it holds the picks and seen ids across configuration changes. Both
     * collections are keyed by remoteid, so a topic can be selected only once.
     */
    class TopicPickerViewModel(private val branchProvider: BranchProvider) : PickerViewModelBase() {

        val selectedTopics = HashMap<String, TopicInfo>()
        val seenRemoteIds = HashSet<String>()

        fun getBranchData(context: Context) = branchProvider.getReferringParams(context)

        fun isBranchFirstLaunch(): Boolean = branchProvider.isOpenedViaBranch()

        fun createBranchTopic(context: Context): TopicInfo? {
            // Returns null when there are no referring params, and then loadTopics adds no Branch
            // topic.
            return getBranchData(context)?.let {
                TopicInfo(it.topicRemoteId, it.topicTitle, true)
            }
        }
    }

    companion object Launcher {
        private val MAX_TOPICS_TO_FOLLOW = 3

        /**
         * Opens the picker with a plain intent and no flags, unlike navigateToLaunch.
         */
        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
