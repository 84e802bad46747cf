/*
 * Maps a sidebar group to a lazy Sequence over its renderHints, suited to flattening across
 * groups.
 */
package flipboard.service

import flipboard.model.SidebarGroup

internal object RenderHintsMapper : (SidebarGroup) -> Sequence<SidebarGroup.RenderHints> {

    override fun invoke(it: SidebarGroup): Sequence<SidebarGroup.RenderHints> {
        return it.renderHints.asSequence()
    }
}
