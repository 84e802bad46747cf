package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/** An issue of the bug tracker's REST API: what the report screen files and what it reads back. */
data class Issue(val fields: IssueFields = IssueFields())

/** The fields of an [Issue]. Fields left null are not sent. */
data class IssueFields(
    val project: Field? = null,
    val components: List<Field>? = null,
    val labels: List<String>? = null,
    @SerializedName("issuetype") val issueType: Field? = null,
    val reporter: Field? = null,
    val summary: String? = null,
    val description: String? = null,
    @SerializedName("attachment") val attachments: List<Attachment>? = null,
)

/** A reference to a project, component, issue type or user of the tracker, by its id. */
data class Field(val id: String? = null)

/** A file attached to an issue; [jsonUrl] is where its content is downloaded from. */
data class Attachment(
    val filename: String? = null,
    @SerializedName("content") val jsonUrl: String? = null,
)

/** The answer to creating an issue: its id and key (as FL-123). */
data class IssueResponse(
    val id: String? = null,
    val key: String = "",
    val self: String? = null,
)
