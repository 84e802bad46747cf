/*
 * Invoking it calls ItemFlipPresenter.takePicture; the action adds no checks or state.
 */
package app.compose.singletons


internal class CameraLaunchAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun launchCamera() {
        presenter.takePicture()
    }

    override fun invoke() = launchCamera()
}
