package experiments

import app.ngl.FeatureSwitches

/** Whether the NGL (scrolling) layout, with its per-feed configs, is on for this user. */
object NglExperiment {
    @JvmStatic
    fun isEnabled(): Boolean = FeatureSwitches.isNglEnabled()
}
