/*
 * Overlay on a carousel section page with a logo and an action button whose icon, visibility and
 * click behavior depend on the bound section. bind installs the click listener and computes the
 * two flags that setActive reads later, so it must run first.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import ads.BoardActions
import ads.MagazineActions
import flipboard.gui.CarouselPage
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rxutil.EmptyObserver
import app.ads2.ActionTracker
import app.ads2.UserCommsManager

class SelreDexOverlay(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), CarouselPage {
    private val logoView: ImageView
    private val actionButton: FLChameleonImageView
    private var showActionButton = false
    private var showPersonalizeIcon = false

    init {
        View.inflate(context, R.layout.section_cover_overlay, this)
        // Both views start hidden, so an unbound overlay shows nothing.
        logoView = findViewById<ImageView>(R.id.page_overlay_logo).apply { visibility = View.GONE }
        actionButton = findViewById<FLChameleonImageView>(R.id.page_overlay_action_button).apply { visibility = View.GONE }
    }

    fun bind(section: Section, isCoverSection: Boolean) {
        actionButton.setOnClickListener { onOverlayClicked(section, this, it) }
        // The button shows for personalize-shown, dynamic or user-owned magazine sections;
        // otherwise it stays gone even though an icon is set.
        showActionButton = (section.isPersonalizeShown) || section.meta.dynamicFeed || FlipboardApp.appCap().currentUser.isOwnMagazineSection(section)
        showPersonalizeIcon = section.isCoverStoriesFeed || section.isTopicFeed || (section.isBoardFeed && !section.isRootTopicBoard)
        if (showPersonalizeIcon) {
            actionButton.setImageResource(R.drawable.ic_personalize)
            actionButton.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
        } else {
            // Only the personalize branch sets a background, so rebinding from personalize to
            // caret keeps the square background.
            actionButton.setImageResource(R.drawable.ic_caret)
        }

        logoView.visibility = if (isCoverSection && section.isCoverStoriesFeed) View.VISIBLE else View.GONE
        actionButton.visibility = if (showActionButton) View.VISIBLE else View.GONE
    }

    override fun setActive(active: Boolean): Boolean {
        // Shows the personalize prompt only when bind chose that icon; the argument is returned
        // unchanged.
        if (active && showPersonalizeIcon) {
            UserCommsManager.showPersonalizeForYou(ActionTracker.findActivity(this), actionButton)
        }
        return active
    }

    private fun onOverlayClicked(section: Section, overlay: SelreDexOverlay, v: View) {
        // The first matching kind wins, so a magazine always gets the settings menu regardless of
        // its other flags.
        if (section.isMagazine) {
            val magazine = FlipboardApp.appCap().currentUser.findMagazineTarget(section.meta.magazineTarget)
            // If the user has no matching magazine target, the click does nothing.
            if (magazine != null) {
                MagazineActions.showMagazineSettingsMenu(ActionTracker.findActivity(overlay), section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            }
        } else if (section.isRootTopicBoard) {
            BoardActions.showSectionOptions(ActionTracker.findActivity(overlay), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCoverStoriesFeed || section.isTopicFeed || section.isBoardFeed) {
            BoardCustomizePresenter.show(ActionTracker.findActivity(overlay), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.meta.dynamicFeed) {
            val menu = OverflowMenu(context, v)
            menu.addItem(R.string.hide_permanently) {
                FavoritesManager.optOutOfCarousel(section).subscribeWith(EmptyObserver<Any>())
            }
            menu.show()
        }
    }

}
