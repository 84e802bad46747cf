/*
 * Hosts Compose screens inside the existing activity-based UI. The launching intent carries a
 * PresenterType ordinal, and onCreate turns it into a Presenter built from that same intent. The
 * presenter supplies the content, the enter and exit transitions, an optional lifecycle observer
 * and whether to draw edge to edge. The observer is added in onCreate and removed in onDestroy. An
 * intent that yields no presenter closes the activity at once.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import app.zenrenor.CreateMagazinePresenter
import app.util.enableEdgeToEdge
import app.compose.singletons.ItemFlipPresenter
import app.customfeed.CustomFeedPresenter
import app.customfeed.CustomFeedTuningPresenter
import app.di.AppActivityComponent
import commentary.CommentaryPresenter
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import javax.inject.Inject

open class ComposeBridgeActivity : FlipboardActivity() {
    /**
     * Set in onCreate, and getScreenName reads it, so calling getScreenName before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenterType: PresenterType
    private var presenter: Presenter? = null

    @Inject
    lateinit var flipboardManager: FlipboardManager

    /**
     * Guards inject so the component fills the injected fields only once, even if inject is called
     * again.
     */
    private var injected = false

    override fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as AppActivityComponent).inject(this)
        }
    }

    /**
     * Subclasses can override this to choose a type without the extra; the default throws when the
     * extra is missing or out of range.
     */
    protected open fun resolvePresenterType(intent: Intent): PresenterType =
        getPresenterType(intent)

    /**
     * For example, MagazineCreateOrEdit gives compose_bridge_magazinecreateoredit.
     */
    override fun getScreenName(): String =
        "compose_bridge_${presenterType.name.lowercase()}"

    @Suppress("DEPRECATION")
    override fun finish() {
        // The exit transition is set right after super.finish so it takes effect as the activity
        // closes; when onCreate built no presenter, no transition is applied.
        super.finish()
        presenter?.applyExitAnimation(
            activity = this,
            isTablet = flipboardManager.isTablet,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenterType = resolvePresenterType(intent)
        // Each factory may yield null, which skips the whole also block, so no observer, animation
        // or content is set up.
        presenter = when (presenterType) {
            PresenterType.Commentary ->
                CommentaryPresenter.fromIntent(this, intent)

            PresenterType.CustomFeeds ->
                CustomFeedPresenter.createFromIntent(this, intent)

            PresenterType.CustomFeedsTuning ->
                CustomFeedTuningPresenter.fromIntent(this, intent)

            PresenterType.ItemFlip ->
                ItemFlipPresenter.createFromIntent(
                    activity = this,
                    intent = intent,
                )

            PresenterType.MagazineCreateOrEdit ->
                CreateMagazinePresenter.create(this, intent)
        }?.also { presenter ->
            presenter.lifecycleObserver?.let {
                lifecycle.addObserver(it)
            }
            presenter.applyEnterAnimation(
                activity = this,
                isTablet = flipboardManager.isTablet,
            )
            setContent {
                presenter.Content()
            }
            if (presenter.isFullscreen) {
                enableEdgeToEdge(contentContainer)
            }
        }
        // Nothing to show when no presenter could be built from the intent
        if (presenter == null) {
            finish()
        }
    }

    override fun onDestroy() {
        presenter?.lifecycleObserver?.let {
            lifecycle.removeObserver(it)
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_PRESENTER_TYPE = "extra_presenter_type"

        /**
         * Reads the ordinal written by putPresenterType, so 1 maps to CustomFeeds; a missing extra
         * becomes -1, and that or any index past the last entry makes getOrNull return null, so
         * requireNotNull throws IllegalArgumentException.
         */
        private fun getPresenterType(intent: Intent): PresenterType =
            requireNotNull(
                PresenterType.entries.getOrNull(intent.getIntExtra(EXTRA_PRESENTER_TYPE, -1))
            )

        private fun putPresenterType(intent: Intent, value: PresenterType) {
            // Stored by ordinal, so the meaning of the extra depends on the declaration order in
            // PresenterType.
            intent.putExtra(EXTRA_PRESENTER_TYPE, value.ordinal)
        }

        /**
         * Always targets ComposeBridgeActivity itself rather than a subclass, and carries only the
         * presenter type.
         */
        fun createIntent(
            context: Context,
            presenterType: PresenterType,
        ): Intent = Intent(context, ComposeBridgeActivity::class.java).also {
            putPresenterType(it, presenterType)
        }
    }
}
