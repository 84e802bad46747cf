/*
 * A no-argument action that starts the gallery flow through ItemFlipPresenter.startGalleryAction
 * when invoked.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class GalleryLaunchAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun launchGallery() {
        presenter.startGalleryAction()
    }

    override fun invoke() = launchGallery()
}
