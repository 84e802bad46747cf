package app.util

import toolbox.Observer

/**
 * An observer of a section's changes. Implement either [onSectionChanged] or [onSectionUpdate]
 * (the screens use both names); each one defaults to the other.
 */
interface SectionListener<T, M, O> : Observer<T, M, O> {
    fun onSectionChanged(section: T, what: M, arg: O?): Unit = onSectionUpdate(section, what, arg)

    fun onSectionUpdate(section: T, what: M, arg: O?): Unit = onSectionChanged(section, what, arg)

    override fun onChanged(sender: T, what: M, arg: O?) = onSectionChanged(sender, what, arg)
}
