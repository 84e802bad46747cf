package app.settings

/** The base of the magazine bell settings: a preference fragment the app's component injects. */
abstract class BaseMagazineSubscriptionFragment : HiltPreferenceFragment()
