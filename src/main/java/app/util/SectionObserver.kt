/*
 * An observer of a section's updates: the toolbox observer (sender, what changed, argument).
 */
package app.util

typealias SectionObserver<T, M, O> = toolbox.Observer<T, M, O>
