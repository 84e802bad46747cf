/*
 * Shows one feed page at a time inside a container and forwards every FeedPageActions call to
 * whichever page is current. onCreate asks FeedUpdater to refresh the given section and listens on
 * a BehaviorSubject for the result. If the result has a sidebar group hinted as "tabs", the first
 * tab is shown, either as a SectionPageView or as a flipping SectionPage wrapped in
 * pull-to-refresh. Otherwise, or when no fetch starts, the original section is shown. showSection
 * swaps pages, and sharedState is handed to every page it builds, so that state carries across tab
 * switches.
 */
package flipboard.space

import ads.FeedPageActions
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.doOnLayout
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import feed.cards.SectionPageView
import app.ngl.FeatureSwitches
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.gui.section.SectionPage
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util2.AndroidUtils
import rx.DisposableObserver
import rx.bindTo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.ads2.SectionStateStore
import app.usage.UsageEventFactory

/**
 * Acts as a FeedPageActions by delegating to currentPage, which showSection replaces. The
 * constructor flags choose the navigation source, the carousel layout and the flip behaviour.
 */
class TopicSpacePage(
  internal val activity: FlipboardActivity,
  private val model: SectionStateStore,
  private val section: Section,
  private val navFrom: String,
  private val navFromSection: Section? = null,
  private val navFromItem: FeedItem? = null,
  private val launchedFromOtherApp: Boolean,
  private val isInHomeCarousel: Boolean,
  private val openSocialCard: Boolean = false,
  private val topOffset: Int,
  private val enabledpadPageFlipOnFirstPage: Boolean,
  private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null) : FeedPageActions {

  /**
   * Inflated with no parent, so the layout's root layout-params are ignored until the container
   * adds this view.
   */
  @SuppressLint("InflateParams")
  val rootView = LayoutInflater.from(activity).inflate(R.layout.topic_space, null) as ViewGroup

  private val sectionContainer: ViewGroup =
    rootView.findViewById(R.id.topic_space_section_container)
  private val subsectionsBar =
    rootView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar).apply {
      // The underline is drawn only outside the home carousel.
      setShowUnderline(!isInHomeCarousel)
    }
  private val loadingView: ProgressBar =
    rootView.findViewById(R.id.topic_space_loading)
  /**
   * Read once at construction. hasMore returns it, and onCreate uses it to choose the
   * SectionPageView path.
   */
  private val nglEnabled = FeatureSwitches.isNglEnabled()

  /**
   * Stays null until the first showSection. Delegating calls made before then do nothing or fall
   * back to defaults.
   */
  private var currentPage: FeedPageActions? = null
  private var currentSection: Section? = null
  /**
   * Records the last requested loading state so showSection can pass it to each new page.
   */
  private var visibleToUser = false

  /**
   * One holder shared by the subsections bar and every page created here.
   */
  private val sharedState = ParcelableState()

  /**
   * Kept between -subsectionsBar.height and 0, and reset to 0 when the bar is re-shown.
   */
  private var subsectionsBarOffset = 0f

  /**
   * Kept so the listener can be removed from the old pager before a new SectionPage replaces it.
   */
  private var pageSelectedAdapter: PageSelectedAdapter? = null

  // Slides the subsections bar out of view as the feed scrolls down and back in as it scrolls up.
  private val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      // Example with a bar height of 120: offset 0 and dy 50 gives -50. A further dy of 100 gives
      // -150, clamped to -120. A dy of -30 then gives -90.
      subsectionsBarOffset = (subsectionsBarOffset - dy).coerceIn(
        -subsectionsBar.height.toFloat(), 0f)
      subsectionsBar.translationY = subsectionsBarOffset
    }
  }

  init {
    if (isInHomeCarousel) {
      // In the carousel the bar is pushed below the carousel title bar.
      subsectionsBar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        topMargin = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
      }
    }
    AndroidUtils.tint(loadingView.indeterminateDrawable,
      AndroidUtils.getColor(activity, R.color.brand_red))
  }

  override fun getViewState() = currentPage?.getViewState()

  /**
   * With no page yet this reports true, so a repeated showSection of the same section does not
   * scroll.
   */
  override fun canUndo() = currentPage?.canUndo() ?: true

  override fun hasMore() = nglEnabled

  override fun getSection(): Section? = currentSection

  override fun scrollToPosition(newScrollPosition: Int) {
    currentPage?.scrollToPosition(newScrollPosition)
  }

  override fun scrollToTop(animate: Boolean) {
    currentPage?.scrollToTop(animate)
  }

  override fun getFeedItems(): List<FeedItem>? = currentPage?.getFeedItems()

  override fun setLoadingState(isLoading: Boolean, animated: Boolean) {
    // Stored even when there is no page, so the first page created still gets this state.
    visibleToUser = isLoading
    currentPage?.setLoadingState(isLoading, animated)
  }

  override fun refreshFeed() {
    currentPage?.refreshFeed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Serialized because FeedUpdater pushes into it as updateFeedObserver. The chain below is
    // bound to the activity's lifecycle.
    val networkProvider = io.reactivex.rxjava3.subjects.BehaviorSubject.create<List<Section>>().toSerialized()
    networkProvider.bindTo(activity)
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext { updateFeedSections ->
        var subsections: List<ValidSectionLink>? = null
        // Only the first returned section is inspected. An empty list yields null and falls back
        // to the original section.
        val updateFeedSection = updateFeedSections.getOrNull(0)
        if (updateFeedSection != null) {
          // Picks the first sidebar group with a "tabs" render hint. Items that cannot become a
          // ValidSectionLink are dropped.
          subsections = updateFeedSection.getSidebarGroups()?.find { group ->
            group.renderHints.any { hint -> hint.type == "tabs" }
          }?.items?.mapNotNull(FeedItem::toValidSectionLink)
        }

        if (subsections != null && subsections.isNotEmpty()) {
          val initialSubsection = subsections[0]

          // The config flag or the NGL switch selects the SectionPageView path. Otherwise
          // SectionPage is used.
          if (ConfigSettingStore.getConfig().getForceNglForTopicSpaces()
            || hasMore()
          ) {
            if (isInHomeCarousel) {
              // Tapping a tab shows it with fromSubtab true, which reports the navigation as
              // "subtab".
              subsectionsBar.bindSubsections(subsections, initialSubsection.remoteId, sharedState) { subsection ->
                val target = FlipboardManager.instance.currentUser.getOrAddSectionFromLink(subsection)
                showSection(target, true, true, true)
              }

              // Deferred until the bar is laid out, because showSection passes
              // subsectionsBar.height to SectionPageView.
              subsectionsBar.doOnLayout {
                val target = FlipboardManager.instance.currentUser.getOrAddSectionFromLink(initialSubsection)
                showSection(target, true, false, true)
              }
            } else {
              // Outside the carousel the bar is hidden, and the tabs go to the page itself through
              // subsections.
              subsectionsBar.setSubsectionBarVisible(false)
              val target = FlipboardManager.instance.currentUser.getOrAddSectionFromLink(initialSubsection)
              showSection(target, true, false, true, subsections = subsections)
            }
          } else {
            subsectionsBar.setSubsectionBarVisible(false)
            val target = FlipboardManager.instance.currentUser.getOrAddSectionFromLink(initialSubsection)
            showSection(target, true, false, false, subsections = subsections)
          }
        } else {
          // Fallback to the original section
          loadSection(savedInstanceState)
        }
      }
      .doFinally {
        // Runs on completion, error or disposal, so the spinner is removed whichever way the
        // stream ends.
        loadingView.visibility = View.GONE
        rootView.removeView(loadingView)
      }
      .subscribe(DisposableObserver())

    // With no saved state a refresh is requested. If it starts, the page is built later from
    // networkProvider's emission, so this returns early.
    if (savedInstanceState == null) {
      // Request a fetch
      if (FeedUpdater.refreshSections(listOf(section), true, section.isRefreshable, 0,
          updateFeedObserver = networkProvider, activityToBindTo = activity)) {
        return
      }
    } else {
      // A restored page shows no spinner, and the original section is loaded at once.
      loadingView.visibility = View.GONE
    }
    loadSection(savedInstanceState)
  }

  override fun onDestroy() {
    currentPage?.onDestroy()
  }

  /**
   * Shows the original section without a parent. isRefreshable decides whether the SectionPageView
   * path is used.
   */
  private fun loadSection(savedInstanceState: Bundle?) {
    subsectionsBar.setSubsectionBarVisible(false)
    showSection(section, false, false, section.isRefreshable, savedInstanceState)
  }

  private fun onFlipProgressChanged(progress: Float, fromIndex: Int, toIndex: Int) {
    // Snaps near-ends, so 0.0005 becomes 0 and 0.9995 becomes 1.
    val adjustedProgress = if (progress < 0.001) {
      0f
    } else if (progress > 0.999) {
      1f
    } else {
      progress
    }

    // Flipping back to page 0 counts as open until fully arrived. Leaving page 0 counts as open
    // once progress is above 0. For example, fromIndex 0 at progress 0.3 reports true.
    if (toIndex == 0) {
      onFlipOpenStateChanged?.invoke(adjustedProgress != 1f)
    } else if (fromIndex == 0) {
      onFlipOpenStateChanged?.invoke(adjustedProgress != 0f)
    }
  }

  internal fun onPageSelected(position: Int, fromClick: Boolean) {
    // Settling on page 0 without a tab click reports the flip as closed.
    if (!fromClick && position == 0) {
      onFlipOpenStateChanged?.invoke(false)
    }

    // Beyond the first page the activity gets the current pager as its flip view. On page 0 it
    // gets none.
    if (position > 0) {
      activity.setFlipView((currentPage as? SectionPage)?.pager)
    } else {
      activity.setFlipView(null)
    }
  }

  private fun showSection(
    targetSection: Section,
    fromParent: Boolean,
    fromSubtab: Boolean,
    useSubsectionPage: Boolean,
    savedInstanceState: Bundle? = null,
    subsections: List<ValidSectionLink>? = null) {
    // Re-selecting the shown section only scrolls to top when the page cannot undo, and it returns
    // before any teardown.
    if (currentSection == targetSection) {
      if (!canUndo()) {
        scrollToTop(true)
      }
      return
    }

    currentSection = targetSection
    // The old page's view is removed and the page is stopped and destroyed before the new one is
    // built.
    sectionContainer.removeAllViews()

    currentPage?.setLoadingState(false, false)
    currentPage?.onDestroy()

    val newPage: Pair<View, FeedPageActions>
    if (useSubsectionPage) {
      // Detaches the bar-hiding listener from the old page and slides the bar fully back into
      // view.
      if (fromParent && subsectionsBar.isBarVisible) {
        (currentPage as? SectionPageView)?.removeOnScrollListener(scrollListener)
        subsectionsBarOffset = 0f
        subsectionsBar.animate().translationY(0f).setDuration(200).start()
      }

      val perTabSectionPage = SectionPageView(
        activity, model, targetSection, if (fromSubtab) {
        "subtab"
      } else {
        navFrom
      }, launchedFromOtherApp, isInHomeCarousel, subsectionsBar.height, { subsection ->
        model.getSectionNames().remove(targetSection)
        val target = FlipboardManager.instance.currentUser.getOrAddSectionFromLink(subsection)
        showSection(target, true, true, true, subsections = subsections)
      }, if (fromParent) {
        // The original section is passed as parent only when navigating from it.
        section
      } else {
        null
      }, subsections, sharedState, navFromSection, navFromItem)

      // Created without saved state, even when one was given to showSection.
      perTabSectionPage.onCreate(null)
      // The bar hides on scroll only for pages opened from the parent while the bar is visible.
      if (fromParent && subsectionsBar.isBarVisible) {
        perTabSectionPage.addOnScrollListener(scrollListener)
      }
      newPage = Pair(perTabSectionPage.getRootView(), perTabSectionPage)
    } else {
      (currentPage as? SectionPage)?.let {
        // Unhooks this object's listeners from the outgoing pager.
        it.pager.apply {
          removeOnFlipProgressListener(this@TopicSpacePage::onFlipProgressChanged)
          pageSelectedAdapter?.let { adapter -> removeOnPageSelectedListener(adapter) }
        }
      }

      val perTabSectionPage = SectionPage(
        if (fromSubtab) {
          "subtab"
        } else {
          navFrom
        }, if (fromParent) section else null, navFromSection, navFromItem, true,
        targetSection, subsections, sharedState,
        { subsection ->
          val target = FlipboardManager.instance.currentUser.getOrAddSectionFromLink(subsection)
          showSection(target, true, true, false, subsections = subsections)
        }, !isInHomeCarousel && !FlipboardManager.instance.currentUser.isReadOnly(),
        FlipboardManager.instance.isFlipUiEnabled() && !targetSection.isItemSection,
        launchedFromOtherApp, isInHomeCarousel || fromParent, isInHomeCarousel, openSocialCard, false,
        activity)

      perTabSectionPage.pager.addOnFlipProgressListener(::onFlipProgressChanged)
      val adapter = PageSelectedAdapter(this)
      pageSelectedAdapter = adapter
      perTabSectionPage.pager.addOnPageSelectedListener(adapter)
      // Set before onCreate, together with the listeners above, so they apply from the first page.
      perTabSectionPage.pager.blockParentTouchesAfterFirstPage = true
      perTabSectionPage.onCreate(savedInstanceState)

      if (enabledpadPageFlipOnFirstPage) {
        activity.setFlipView(perTabSectionPage.pager)
      }

      val pullToRefresh = ToggleSwipeRefreshLayout(activity)
      // The refresh spinner starts at topOffset and travels the carousel offset dimension below
      // it.
      pullToRefresh.setProgressViewOffset(false, topOffset,
        activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset) + topOffset)
      pullToRefresh.setColorSchemeResources(R.color.brand_red)
      pullToRefresh.setOnRefreshListener {
        val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section,
          UsageEvent.EventAction.reload, targetSection)
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
        event.submit()

        // When no refresh starts, the spinner is stopped here. Otherwise RefreshingConsumer
        // handles the updates that follow.
        if (!FeedUpdater.refreshSection(targetSection, false, targetSection.isRefreshable)) {
          pullToRefresh.isRefreshing = false
        }
      }
      pullToRefresh.addView(perTabSectionPage.getContentView())
      // Non-Items updates drive the spinner. The subscription is bound to the pull-to-refresh
      // view.
      targetSection.updates.asObservable()
          .bindTo(pullToRefresh)
          .filter { update -> update !is Section.FeedUpdate.Items }
          .observeOn(AndroidSchedulers.mainThread())
          .doOnNext(RefreshingConsumer(pullToRefresh)).subscribe(DisposableObserver())

      newPage = Pair(pullToRefresh,  perTabSectionPage)
    }
      // For both page kinds, Failed updates go to ErrorEventConsumer, bound to the page's outer
      // view.
      targetSection.updates.asObservable()
        .bindTo(newPage.first)
        .filter { update -> update is Section.FeedUpdate.Failed }
        .map { update -> update as Section.FeedUpdate.Failed }
        .doOnNext(
          ErrorEventConsumer(
            newPage.first,
            this
          )
        )
        .subscribe(DisposableObserver())

    sectionContainer.addView(newPage.first, ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT)

    // currentPage is assigned last, so the teardown above still acted on the previous page.
    newPage.second.setLoadingState(visibleToUser, false)
    currentPage = newPage.second
  }

  /**
   * Mutable holder, so the pages and the bar share one Parcelable slot.
   */
  class ParcelableState {
    var state: Parcelable? = null
  }
}
