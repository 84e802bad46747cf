/*
 * Launches the section described by a tapped tile's TocSection through SectionLauncher, passing
 * "profile" as the launch argument.
 */
package ads

import android.content.Context
import flipboard.gui.section.SectionLauncher
import flipboard.model.TocSection

class TileProfileOpener(private val context: Context) : Function1<TocSection, Unit> {

    private fun openProfile(tileTocSection: TocSection) {
        SectionLauncher.fromTocSection(tileTocSection).launch(context, "profile")
    }

    override fun invoke(tocSection: TocSection) {
        openProfile(tocSection)
    }
}
