package experiments

import app.settings.FeatureSettingsFragment

/**
 * Whether "show less like this" on a root topic board opens the feed tuning page (the custom feed
 * tuning screen) instead of the action sheet. It belongs to the custom feeds features of Labs.
 */
object FeedTuningExperiment {
    @JvmStatic
    fun isEnabled(): Boolean = FeatureSettingsFragment.isCustomFeedsEnabled()
}
