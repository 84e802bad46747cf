/*
 * Base for every row in the comment list; each subclass fixes its view type when it is built.
 */
package app.comments

sealed class CommentItem(val viewType: CommentViewType)
