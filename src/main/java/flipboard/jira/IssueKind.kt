/*
 * Lists tracker issue types, each with a display name and an id string.
 */
package flipboard.jira

enum class IssueKind(val displayName: String, id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3");

    val id = id
}
