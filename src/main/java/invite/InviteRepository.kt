package invite

import android.content.Context
import api.client.FlapService
import dagger.hilt.android.EntryPointAccessors
import flipboard.model.Invite
import mapping.ResponseMapper
import java.util.concurrent.ConcurrentHashMap

/**
 * The invites to contribute to group magazines that the user's feeds delivered, by the id of the
 * section they came with, and the acceptance of one.
 */
class InviteRepository {

    /** Reaches the content API of the app's component. */
    interface FlapServiceHolder {
        fun getApplicationComponent(): FlapService
    }

    /** The outcome of accepting an invite. */
    class AcceptResponse(val isSuccessful: Boolean, val errorMessage: String?)

    private val invites = ConcurrentHashMap<String, Invite>()

    fun saveInvite(sectionId: String, invite: Invite) {
        invites[sectionId] = invite
    }

    fun getInvite(sectionId: String?): Invite? = sectionId?.let { invites[it] }

    fun inviteFor(sectionId: String?): Invite? = getInvite(sectionId)

    fun remove(sectionId: String) {
        invites.remove(sectionId)
    }

    /** Drops the invites that turned out to be invalid once they were shown. */
    fun clearInvite() {
        invites.entries.removeAll { it.value.inviteToken == null }
    }

    /** Accepts the invite [inviteToken] to the magazine [magazineTarget] on the server. */
    suspend fun accept(context: Context, magazineTarget: String, inviteToken: String): AcceptResponse {
        val flapService = EntryPointAccessors
            .fromApplication(context.applicationContext, FlapServiceHolder::class.java)
            .getApplicationComponent()
        val result = ResponseMapper.toFlapResult(flapService.acceptContributorInvite(magazineTarget, inviteToken))
        val success = result?.success == true
        return AcceptResponse(success, if (success) null else result?.errorMessage ?: result?.displayMessage)
    }

    companion object {
        @JvmStatic
        val instance: InviteRepository by lazy { InviteRepository() }
    }
}
