/*
 * Holds the state and actions of a magazine info screen. setSection is the entry point. In a
 * coroutine it resolves the magazine target and the auth-prefixed feed id, fills title, image,
 * description, ownership and follow flags, derives followState, maps contributors into
 * commentaries, derives inviteState and loads the notification setting. refreshMagazine later
 * refetches the magazine and its contributors through MagazineRepository using the stored
 * magazineTarget, so it does nothing until one is set. Removing a contributor, leaving and
 * accepting an invite all end in refreshMagazine, while subscribing hands its callback section
 * back to setSection.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zenrenor.CreateMagazinePresenter
import ads.MagazineActions
import comments.CommentMapper
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import core.CoreMagazineRepository
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.GroupMagazineHelper
import flipboard.model.Author
import flipboard.model.invalidInvite
import invite.InviteRepository
import app.magazine.MagazineRepository
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MagazineInfoViewModel(
    val magazineRepository: MagazineRepository,
    private val coreMagazineRepository: CoreMagazineRepository,
    val openSectionLink: (Context, ValidSectionLink, String) -> Unit
) : ViewModel() {
    /**
     * Remote id of the magazine that refresh and contributor removal work on; while it is null,
     * refreshMagazine and removeContributor return without doing anything.
     */
    val magazineTarget = MutableStateFlow<String?>(null)

    /**
     * Auth-prefixed section id set by setSection; it keys the stored invite lookup and both
     * notification setting calls.
     */
    val feedId: MutableState<String?> = mutableStateOf(null)
    val title = MutableStateFlow("")
    val imageUrl = MutableStateFlow<String?>(null)
    val description = MutableStateFlow("")
    val canFollow = MutableStateFlow(false)
    val isOwner = MutableStateFlow(false)
    val isFollowing = MutableStateFlow(false)
    val isContributor = MutableStateFlow(false)
    val commentaries = MutableStateFlow<List<Commentary>>(emptyList())
    val currentUserCommentary = MutableStateFlow<Commentary?>(null)
    val author = MutableStateFlow<Author?>(null)
    /**
     * Derived only in setSection, by resolveActionState from isOwner, isFollowing and canFollow;
     * refreshMagazine does not recompute it.
     */
    val followState = MutableStateFlow<FollowState>(FollowState.None)
    val inviteState = MutableStateFlow<InviteState>(InviteState.None)

    val selectedCommentary: MutableState<Commentary?> = mutableStateOf(null)

    private val saving: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Read-only view of saving; setSaving is its only writer, and isRefreshing pairs with
     * setRefreshing the same way.
     */
    val isSaving: Boolean
        get() = saving.value

    private val refreshing: MutableState<Boolean> = mutableStateOf(false)

    val isRefreshing: Boolean
        get() = refreshing.value

    val notificationsEnabled: MutableState<Boolean> = mutableStateOf(false)

    enum class FollowState {
        Follow,
        Unfollow,
        Owner,
        None
    }

    enum class InviteState {
        InviteOthers,
        Leave,
        Verify,
        None
    }

    /**
     * Checks run in order, so the first true flag wins: with isOwner false, isFollowing true and
     * canFollow true, the result is Unfollow, not Follow.
     */
    private fun resolveActionState(isOwner: Boolean, isFollowing: Boolean, canFollow: Boolean): FollowState =
        when {
            isOwner -> FollowState.Owner
            isFollowing -> FollowState.Unfollow
            canFollow -> FollowState.Follow
            else -> FollowState.None
        }


    /**
     * Precedence is invite rights first, then a stored invite for feedId that is not invalidInvite
     * (Verify), then contributor status (Leave). Callers pass isOwner as canInviteOthers, so an
     * owner gets InviteOthers even when a pending invite exists.
     */
    private fun resolveInviteState(canInviteOthers: Boolean, feedId: String?, currentUserIsContributor: Boolean): InviteState {
        val invite = InviteRepository.instance.getInvite(feedId)
        return when {
            canInviteOthers -> InviteState.InviteOthers
            invite != null && invite != invalidInvite -> InviteState.Verify
            currentUserIsContributor -> InviteState.Leave
            else -> InviteState.None
        }
    }

    /**
     * Copies the author fields from the section metadata into a fresh Author; userid comes from
     * the section itself rather than from meta.
     */
    private fun buildAuthor(section: Section): Author =
        Author().apply {
            authorDisplayName = section.meta.authorDisplayName
            userid = section.userId
            authorImage = section.meta.authorImage
            authorUsername = section.meta.authorUsername
        }

    /**
     * Prefers the target in the section metadata. Only when that is null does it search the
     * current user's magazines by the auth-prefixed id, and the result can still be null.
     */
    private suspend fun resolveMagazineTarget(section: Section): String? {
        var target = section.meta.magazineTarget
        if (target == null) {
            val sectionId = authSectionId(section)
            target = FlipboardManager.instance.currentUser.findMagazineByRemoteId(sectionId)?.magazineTarget
        }
        return target
    }

    /**
     * Adds the auth/ prefix only when it is missing, so repeated calls are stable: abc becomes
     * auth/abc, while auth/abc stays as it is.
     */
    private fun authSectionId(section: Section): String =
        if (!section.remoteId.startsWith("auth/")) "auth/" + section.remoteId else section.remoteId

    // Removes the given user from the contributors of the current magazine target, then reloads it
    private fun removeContributor(section: Section, username: String) {
        magazineTarget.value?.let { targetSectionId ->
            section.removeMagazineContributor(
                targetSectionId, username,
                object : FlapClient.ResultCallback<Map<String, Any>> {
                    // Both outcomes refresh, so the contributor list is reloaded whether or not
                    // the removal succeeded.
                    override fun onSuccess(result: Map<String, Any>?) {
                        refreshMagazine()
                    }

                    override fun onError(error: String?) {
                        refreshMagazine()
                    }
                }
            )
        }
    }

    /**
     * Must run before resolveInviteState, because it sets the isContributor value that the invite
     * state reads. Each model commentary is converted with CommentMapper, then the first whose
     * userId matches is picked; no match or an empty list leaves currentUserCommentary null and
     * isContributor false.
     */
    private suspend fun updateCommentaries(
        contributors: List<flipboard.model.Commentary>,
        userId: String,
    ) {
        val updated = contributors.map { with(CommentMapper) { it.copyCommentary() } }
        commentaries.value = updated
        currentUserCommentary.value = commentaries.value.firstOrNull { commentary ->
            commentary.userId == userId
        }
        isContributor.value = currentUserCommentary.value != null
    }

    fun logMagazineView(activity: FlipboardActivity, section: Section) {
        MagazineActions.showDeleteMagazineDialog(
            activity, section, UsageEvent.MethodEventData.magazine_view, "magazine_view",
            section.meta.magazineTarget
        )
    }

    fun openMagazine(
        activity: FlipboardActivity,
        section: Section,
        activityResultLauncher: ActivityResultLauncher<Intent>,
    ) {
        // Nothing is launched when the current user has no magazine matching the section's target.
        FlipboardManager.instance.currentUser.findMagazineTarget(section.meta.magazineTarget)
            ?.let { target ->
                activityResultLauncher.launch(
                    CreateMagazinePresenter.newEditIntent(
                        activity, section, target,
                        UsageEvent.MethodEventData.magazine_view, "magazine_view"
                    )
                )
            }
    }

    fun subscribeToMagazine(section: Section) {
        // The completion callback passes the returned section to setSection, which rebuilds every
        // state field from it.
        FlipboardManager.instance.currentUser.addSectionAsync(
            section, true, true, "magazine_view", null,
            null, section.remoteId, { setSection(it) }
        )
    }

    fun leaveMagazine(section: Section) {
        // Leaving is done by removing the current user's own uid from the contributors, followed
        // by the usual refresh.
        removeContributor(section, FlipboardManager.instance.currentUser.uid)
    }

    fun onNotificationsToggleChanged(enabled: Boolean) {
        // The local toggle changes at once; the repository is only called when feedId is set, so
        // before setSection the change stays local.
        notificationsEnabled.value = enabled

        viewModelScope.launch {
            feedId.value?.let { sectionId ->
                coreMagazineRepository.setNotificationsEnabled(
                    enabled,
                    listOf(sectionId)
                )
            }
        }
    }

    fun refreshMagazine() {
        viewModelScope.launch {
            val target = magazineTarget.value ?: return@launch
            val magazine = magazineRepository.fetchMagazine(target) ?: return@launch
            // A null title clears the field to empty, while a null image or description below is
            // skipped and the earlier value remains.
            title.value = magazine.title.orEmpty()
            (magazine.image?.getLargestAvailableUrl() ?: magazine.imageURL)?.let { image ->
                imageUrl.emit(image)
            }
            magazine.description?.let { description ->
                this@MagazineInfoViewModel.description.emit(description)
            }
            val currentUser = FlipboardManager.instance.currentUser
            updateCommentaries(
                magazineRepository.fetchContributors(target),
                currentUser.uid
            )
            // Recomputed after updateCommentaries, so a user who was just removed as a contributor
            // moves from Leave to None; followState is left unchanged.
            inviteState.emit(
                resolveInviteState(
                    isOwner.value,
                    feedId.value,
                    isContributor.value,
                )
            )
        }
    }

    fun removeContributor(section: Section, commentary: Commentary?) {
        // A null commentary or one without a userId makes this a no-op.
        commentary?.userId?.let { userId ->
            removeContributor(section, userId)
        }
    }


    fun showMagazineInfo(activity: FlipboardActivity, section: Section) {
        MagazineActions.shareSection(activity, section, null, "magazine_view")
    }

    fun setSection(section: Section) {
        viewModelScope.launch {
            val feedId = authSectionId(section)
            val currentUser = FlipboardManager.instance.currentUser
            // magazineTarget and feedId are stored first. resolveInviteState below reads feedId
            // back from the state, and later refreshMagazine calls need magazineTarget.
            magazineTarget.value = resolveMagazineTarget(section)
            this@MagazineInfoViewModel.feedId.value = feedId
            title.emit(section.title.orEmpty())
            imageUrl.emit(section.imageUrl)
            description.emit(section.tocSectionRef.description.orEmpty())
            // These three flags are computed once here and then combined by resolveActionState;
            // isFollowing comes from isFollowedAuthor and canFollow from isFollowedBy.
            isOwner.value = section.isOwnedBy(currentUser)
            isFollowing.value = section.isFollowedAuthor
            canFollow.value = section.isFollowedBy(currentUser)
            followState.emit(
                resolveActionState(
                    isOwner.value,
                    isFollowing.value,
                    canFollow.value
                )
            )
            // A null contributor list becomes empty, so the user then counts as a non-contributor.
            updateCommentaries(section.getContributors().orEmpty(), currentUser.uid)
            inviteState.emit(resolveInviteState(isOwner.value, this@MagazineInfoViewModel.feedId.value, isContributor.value))
            author.value = buildAuthor(section)
            // Uses the local feedId rather than the state field; both hold the same auth-prefixed
            // id.
            notificationsEnabled.value = coreMagazineRepository.fetchNotificationsEnabled(feedId)
        }
    }

    fun setRefreshing(value: Boolean) {
        refreshing.value = value
    }

    fun setSaving(value: Boolean) {
        saving.value = value
    }

    fun unfollowSection(section: Section) {
        FlipboardManager.instance.currentUser.unfollowSectionSimple(
            section, true, "magazine_view",
            null, null
        )
    }

    fun acceptInvite(activity: FlipboardActivity, section: Section) {
        GroupMagazineHelper.acceptInvite(
            activity,
            section,
            authSectionId(section)
        ) {
            // Runs only when the helper invokes its completion lambda, so the screen reloads after
            // the invite step finishes.
            refreshMagazine()
        }
    }
}
