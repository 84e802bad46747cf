package flipboard.model

import base.BaseModel

/** An invitation to contribute to a group magazine, as the invite link resolves it. */
data class Invite(
    val magazineTarget: String? = null,
    val inviteToken: String? = null,
    val title: String? = null,
    val description: String? = null,
    val authorDisplayName: String? = null,
    val image: Image? = null,
    var inviteFailureMessage: String? = null,
) : BaseModel()

/** The invite an invite link resolved to when it is no longer valid (see [Invite.inviteFailureMessage]). */
val invalidInvite: Invite = Invite()
