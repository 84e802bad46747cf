package flipboard.login

/**
 * Indicates the user has chosen to skip the onboarding flow.
 */
class SkippedOnboarding : OnboardingState()
