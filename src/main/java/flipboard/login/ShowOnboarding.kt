package flipboard.login

/**
 * Indicates the onboarding flow should be shown.
 */
class ShowOnboarding(
    val shouldShowOnboardingActivity: Boolean
) : OnboardingState()
