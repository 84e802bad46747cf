package consent

/** The privacy laws a consent campaign is run for. */
enum class ConsentType {
    GDPR,
    CCPA,
    USNAT,
}
