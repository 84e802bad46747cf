/*
 * Row holding the count of thread entries that overflowed.
 */
package app.comments

class ThreadOverflowItem(val threadOverflowCount: Int) : CommentItem(CommentViewType.THREAD_OVERFLOW)
