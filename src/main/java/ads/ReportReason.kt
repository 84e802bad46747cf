/*
 * Fixed set of five report reasons, named in lowercase.
 */
package ads

enum class ReportReason {
    broken,
    deceptive,
    inappropriate,
    fake,
    irrelevant
}
