package app.evsafen

import flipboard.model.Image

/**
 *
 * Defines a source that can be
 * displayed as part of bag view.
 *
 */
class EvsaFenSource(
    val remoteId: String,
    val title: String,
    val subtitle: String?,
    val image: Image?,
    val rounded: Boolean,
    var selected: Boolean = false)
