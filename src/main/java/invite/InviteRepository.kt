package invite

import android.content.Context
import api.client.FlapService
import com.flipboard.networking.flap.data.FlapResult
import dagger.hilt.android.EntryPointAccessors
import flipboard.model.Invite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mapping.ResponseMapper

/** Lets code outside injection reach the content API (the application component implements it). */
interface FlapServiceHolder {
    fun getApplicationComponent(): FlapService
}

/**
 * The contributor invitations the user received (one per magazine section, as the magazine's feed
 * delivered them) until they are accepted or dropped.
 */
class InviteRepository {
    private val invites = mutableMapOf<String, Invite>()

    /** The last invite looked at, so an invalid one can be cleared after it was shown. */
    private var lastInviteId: String? = null

    /** The outcome of accepting an invite. */
    class AcceptResult(val isSuccessful: Boolean, val errorMessage: String?)

    @Synchronized
    fun saveInvite(sectionId: String, invite: Invite) {
        invites[sectionId] = invite
    }

    @Synchronized
    fun getInvite(sectionId: String?): Invite? {
        lastInviteId = sectionId
        return sectionId?.let { invites[it] }
    }

    /** Same as [getInvite]. */
    fun inviteFor(sectionId: String?): Invite? = getInvite(sectionId)

    @Synchronized
    fun remove(sectionId: String?) {
        sectionId?.let { invites.remove(it) }
    }

    /** Drops the invite looked at last (e.g. after telling the user it is no longer valid). */
    @Synchronized
    fun clearInvite() {
        remove(lastInviteId)
        lastInviteId = null
    }

    /** Accepts the invite to contribute to [magazineTarget] on the server. */
    suspend fun accept(context: Context, magazineTarget: String, inviteToken: String?): AcceptResult? {
        val flapService = EntryPointAccessors
            .fromApplication(context.applicationContext, FlapServiceHolder::class.java)
            .getApplicationComponent()
        val result: FlapResult? = withContext(Dispatchers.IO) {
            ResponseMapper.toFlapResult(flapService.acceptContributorInvite(magazineTarget, inviteToken))
        }
        return result?.let { AcceptResult(it.success, it.errormessage ?: it.displaymessage ?: it.message) }
    }

    companion object {
        @JvmStatic
        val instance: InviteRepository = InviteRepository()
    }
}
