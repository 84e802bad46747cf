/*
 * Opens a profile section for a commentary entry through the section launcher, and tags the
 * navigation as coming from the fast section switcher.
 */
package flipboard.gui.section

import flipboard.model.Commentary

/**
 * Opens the owner's profile section, or else a section link of the commentary
 */
internal class OpenProfileSectionAction(
    private val commentary: Commentary,
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function0<Unit> {

    override fun invoke() {
        // Owner entries use the current section's own profile link; any other type takes the first
        // of the commentary's section links.
        val profileSectionLink = if (commentary.type == "owner") {
            fastSectionSwitcher.section.meta.profileSectionLink
        } else {
            commentary.sectionLinks?.firstOrNull()
        }

        // No link, including a null or empty list, means nothing is launched.
        profileSectionLink?.let { sectionLink ->
            SectionLauncher.factory.fromFeedLinkWithReferrer(
                sectionLink = sectionLink
            ).launch(
                context = fastSectionSwitcher.activity,
                navFrom = "fast_section_switcher"
            )
        }
    }
}
