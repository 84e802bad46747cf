package ui

import android.view.View

/**
 * Shows this view and its children to accessibility services ([visible]) or hides them, e.g. for
 * views that are drawn off screen or behind others.
 */
fun View.setAccessibilityVisible(visible: Boolean) {
    importantForAccessibility = if (visible) {
        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    } else {
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }
}
