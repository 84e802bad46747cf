/*
 * Lists five setup steps, and declaration order fixes each constant's ordinal.
 */
package app.customfeed

enum class FeedSetupStep {
        Landing,
        ReviewSources,
        AddSources,
        ReviewFilters,
        AddFilters
}
