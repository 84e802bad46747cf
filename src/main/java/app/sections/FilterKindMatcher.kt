/*
 * Matches a section when the table of contents puts it in the category this matcher was built
 * with.
 */
package app.sections

import flipboard.service.Section

class FilterKindMatcher(private val kind: TocComponent.SectionFilter, private val tocComponent: TocComponent): Function1<Section, Boolean> {
    override fun invoke(section: Section): Boolean {
        return (this.kind == tocComponent.getSectionCategory(section))
    }

}
