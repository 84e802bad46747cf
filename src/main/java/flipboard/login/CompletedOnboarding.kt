package flipboard.login

/**
 * Indicates the user has completed the onboarding flow.
 */
class CompletedOnboarding : OnboardingState()
