/*
 * Picks a presenter from the launching intent's int extra, then builds the layout around it: the
 * presenter's flags decide whether there is a toolbar, whether a title is set, and whether touch
 * is enabled. An unknown type is logged and the activity finishes before any layout is set.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.gui.actionbar.FLToolbar
import app.ads2.logException

/**
 * Activity that hosts a [Presenter] chosen by the type passed in the launching intent.
 */
class GenericActivity : FlipboardActivity() {

    /**
     * Implement this interface to plug the new Presenter into the Generic Activity.
     */
    interface Presenter {
        fun isFullscreen(): Boolean = true
        fun getPageName(): String?
        fun getView(): View
        fun hasToolbar(): Boolean = true
        fun getTitle(): String
    }

    private var presenter: Presenter? = null

    override fun getScreenName(): String {
        // A presenter with no page name, or a null presenter because onCreate finished early, both
        // report "unknown_generic".
        presenter?.let { return it.getPageName() ?: "unknown_generic" }
        return "unknown_generic"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // A missing extra reads as -1 and falls into the else branch along with any type other
        // than 0 or 1.
        val presenter = when (intent.getIntExtra("extra_type", -1)) {
            0 -> UpdatePasswordPresenter(this)
            1 -> ChangeEmailController(this)
            else -> {
                logException(
                        IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returning here skips setContentView, so the field stays null.
                return
            }
        }

        this.presenter = presenter
        if (presenter.hasToolbar()) {
            setContentView(flipboard.core.R.layout.fragment_container_with_toolbar_background_default)
            val toolbar = findViewById<FLToolbar>(flipboard.core.R.id.toolbar)
            onSupportToolbarChanged(toolbar)

            presenter.getTitle().let { title ->
                if (!title.isBlank()) {
                    toolbar.setTitle(title)
                }
            }
        } else {
            setContentView(flipboard.core.R.layout.fragment_container)
        }
        touchEnabled = presenter.isFullscreen()
        // Both layouts contain fragment_container, so the presenter's view is added the same way
        // with or without a toolbar.
        findViewById<ViewGroup>(flipboard.core.R.id.fragment_container).addView(presenter.getView())
    }

    companion object {
        fun createIntent(context: Context,type:  Int): Intent {
            val i = Intent(context, GenericActivity::class.java)
            i.putExtra("extra_type", type)
            return i
        }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }

        /** Opens the account screen of [type]: 0 update password, 1 change email. */
        @JvmStatic
        fun launchSignInActivity(context: Context, type: Int) = start(context, type)
    }
}
