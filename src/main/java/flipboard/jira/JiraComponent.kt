/*
 * Lists issue categories with a display name, a project id and an optional component id; only
 * CONTENT has a null component id, so callers must handle null.
 */
package flipboard.jira

enum class JiraComponent(val displayName: String, project: String, component: String?) {
    CLIENT("Android client issue", "13570", "14752"),
    PLATFORM("General platform issue", "13570", "14748"),
    TOPIC("Topic issue", "13570", "14755"),
    AD("Bad Ad", "13570", "15202"),
    LOCALIZATION("Localization issue", "13570", "14931"),
    CONTENT("Content extraction issue", "10042", null),
    SUPPORT("Support issue", "13570", "14930");

    val projectId = project
    val componentId = component
}
