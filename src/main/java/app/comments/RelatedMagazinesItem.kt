/*
 * Row holding the list of related magazines to show.
 */
package app.comments

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>) : CommentItem(CommentViewType.RELATED_MAGAZINES)
