package graphics

import app.ngl.FeatureSwitches

/** The device's choice of feed rendering: the NGL (scrolling) layout or the flipping one. */
object GraphicsSettings {
    /** The "enablengl" app link turns the NGL layout on as the user's explicit choice. */
    @JvmStatic
    fun setDeviceSupportsOpenGL(enabled: Boolean?) = FeatureSwitches.setNglToggle(enabled)
}
