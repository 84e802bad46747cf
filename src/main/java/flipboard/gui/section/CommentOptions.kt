/*
 * Sealed options for opening comments; ItemCommentOptions, the one variant here, binds the three
 * flags to a specific FeedItem.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

sealed class CommentOptions(
        val showKeyboard: Boolean,
        val expandCaptionOnOpen: Boolean,
        val isMagazineSectionComments: Boolean
) {
    /**
     * All three flags default to false, so ItemCommentOptions(item) sets showKeyboard,
     * expandCaptionOnOpen and isMagazineSectionComments to false.
     */
    class ItemCommentOptions(
            val item: FeedItem,
            showKeyboard: Boolean = false,
            expandCaptionOnOpen: Boolean = false,
            isMagazineSectionComments: Boolean = false
    ) : CommentOptions(
            showKeyboard = showKeyboard,
            expandCaptionOnOpen = expandCaptionOnOpen,
            isMagazineSectionComments = isMagazineSectionComments
    )
}
