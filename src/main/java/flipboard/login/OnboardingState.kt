package flipboard.login

/**
 * Represents the state of the onboarding flow and whether the user needs or is currently seeing the onboarding
 * screen(s).
 */
sealed class OnboardingState
