package androidx.savedstate

import android.view.View

/**
 * Get the [SavedStateRegistryOwner] associated with the given [View] or one of its parents.
 *
 * The given view must be or be a descendant of a view that has set the
 * `view_tree_saved_state_registry_owner` tag.
 */
fun View.getViewTreeSavedStateOwner(): SavedStateRegistryOwner? =
    generateSequence(this) { it.parent as? View }
        .mapNotNull { it.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner }
        .firstOrNull()

/**
 * Set the [SavedStateRegistryOwner] of the view so that it and its child views can access it with
 * [View.getViewTreeSavedStateOwner].
 */
fun View.setViewTreeSavedStateOwner(owner: SavedStateRegistryOwner) {
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
