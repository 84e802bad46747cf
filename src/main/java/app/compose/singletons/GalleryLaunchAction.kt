/*
 * A no-argument action that starts the gallery flow through ItemFlipPresenter.pickImage
 * when invoked.
 */
package app.compose.singletons


internal class GalleryLaunchAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun launchGallery() {
        presenter.pickImage()
    }

    override fun invoke() = launchGallery()
}
