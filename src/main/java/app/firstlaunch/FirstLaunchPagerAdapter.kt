/*
 * Backs a two-page first-launch pager: a cover page and a category picker. Both pages are inflated
 * once in the constructor and reused for the adapter's lifetime. The init block wires the caller's
 * click listeners, fills the category grid from the config and marks sections already chosen, so
 * setup is done before the pager asks for any page. instantiateItem and destroyItem only attach
 * and detach those two fixed views, and isViewFromObject compares by identity because each view is
 * its own page key. setDoneEnabled lets the host turn the done button on or off later.
 */
package app.firstlaunch

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.gui.section.SectionTextHelper
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager
import androidx.viewpager.widget.PagerAdapter as FlipAdapter

class FirstLaunchPagerAdapter(
    activity: FlipboardActivity,
    configFirstLaunch: ConfigFirstLaunch,
    loginClicked: View.OnClickListener,
    onDoneClickListener: View.OnClickListener,
    onTileClickListener: View.OnClickListener,
    onLogoClickListener: View.OnClickListener
) : FlipAdapter() {

    companion object

    private val coverView: View = View.inflate(activity, R.layout.first_launch_cover_categories, null)
    private val categoriesView: View = View.inflate(activity, R.layout.first_run_pick_categories, null)
    /**
     * Assigned in the init block, which runs after coverView and categoriesView are set because
     * property initializers and init blocks run in the order they are declared.
     */
    private val doneButton: FLButton

    private val pageCount = 2

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        when (position) {
            0 -> container.removeView(coverView)
            1 -> container.removeView(categoriesView)
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * Returns the view itself as the page key, which isViewFromObject relies on; any position
     * other than 0 or 1 throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> coverView
            1 -> categoriesView
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    fun setDoneEnabled(enabled: Boolean) {
        doneButton.isEnabled = enabled
    }

    init {
        // Underlines the sign-in text when the layout contains it; if it is absent, this step is
        // skipped.
        coverView.findViewById<TextView>(R.id.first_launch_cover_sign_in)?.let {
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        coverView.findViewById<View>(R.id.first_launch_cover_swipe_or_sign_in).setOnClickListener(loginClicked)
        coverView.findViewById<View>(R.id.first_launch_flipboard_logo).setOnClickListener(onLogoClickListener)
        doneButton = categoriesView.findViewById<FLButton>(R.id.first_run_done_button).also { button ->
            val grid: SelectCategoriesGrid = categoriesView.findViewById(R.id.first_run_categories_grid)
            button.setOnClickListener(onDoneClickListener)
            // Signed-out users see the next label instead of the layout's default button text.
            if (FlipboardManager.instance.isNotLoggedIn) {
                button.setText(R.string.next_button)
            }
            button.visibility = View.VISIBLE
            val terms: FLTextView = categoriesView.findViewById(R.id.first_run_terms)
            terms.visibility = View.VISIBLE
            SectionTextHelper.setTermsText(terms, "firstlaunch")
            val sections = FlipboardManager.instance.firstRunSections
            for (section in configFirstLaunch.SectionsToChooseFrom) {
                // A tile starts selected when its section is already in the manager's first-run
                // sections.
                grid.addTile(section, sections.contains(section), onTileClickListener)
            }
        }
    }
}
