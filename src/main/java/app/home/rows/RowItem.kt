/*
 * Base for every adapter row, fixing each row's view type at construction.
 */
package app.home.rows

internal sealed class RowItem(val viewType: TvHomeAdapter.Companion.ViewType)
