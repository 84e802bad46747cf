/*
 * Keeps an in-memory list of magazine remote ids with bell notifications and answers subscription
 * questions by calling getBellSubscriptions on the IO dispatcher. fetchSubscribedMagazines
 * replaces that list from the server, and setMagazineNotificationStatus patches it locally after a
 * successful update or clear. The list only matches the server once a fetch has run. The two query
 * methods go to the server on every call and never touch the flow.
 */
package app.magazine

import api.client.FlapService
import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.response.ErrorResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import flipboard.service.FlipboardManager
import mapping.ResponseMapper
import network.ApiResult

class MagazineRepository(private val flapService: FlapService) {
    /**
     * The remoteid of each subscribed magazine.
     */
    private val _subscribedMagazineIdsFlow = MutableStateFlow<List<String>>(emptyList())
    val subscribedIdsFlow: StateFlow<List<String>> = _subscribedMagazineIdsFlow.asStateFlow()

    /**
     * Replaces the whole list only when the call succeeds and the response's own success flag is
     * set. Any other outcome leaves the list unchanged.
     */
    suspend fun fetchSubscribedMagazines() {
        withContext(Dispatchers.IO) {
            val response = flapService.getBellSubscriptions()
            if (response is ApiResult.Success && response.response.success) {
                (response.response as FlapListResponse).run {
                    _subscribedMagazineIdsFlow.value = result.results.map { it.remoteid }
                }
                true
            } else {
                ErrorResponse()
                false
            }
        }
    }

    suspend fun getMagazineSubscriptionStatus(remoteId: String): Boolean {
        return withContext(Dispatchers.IO) {
            // A null anywhere along the mapped result chain yields false. For example, results
            // with remoteids a and b and a remoteId of b give true.
            val subscriptionResponse = flapService.getBellSubscriptions().run { ResponseMapper.map(this) as FlapListResponse? }
            subscriptionResponse
                    ?.result?.results?.map { it.remoteid }
                    ?.let { remoteIds ->
                        remoteIds.contains(remoteId)
                    }
                    ?: run {
                        false
                    }
        }
    }

    /**
     * Returns null when the mapped response, its result or its results is null, so callers must
     * treat null differently from an empty list.
     */
    suspend fun getSubscribedMagazines(): List<Magazine>? {
        return withContext(Dispatchers.IO) {
            val subscriptionResponse = flapService.getBellSubscriptions().run { ResponseMapper.map(this) as FlapListResponse? }
            subscriptionResponse?.result?.results
        }
    }

    /**
     *  Updates mag subscription after user has made a choice to subscribe/unsubscribe
     *
     *  @param notificationsEnabled - bool that matches toggle responses from the user
     *  @param remoteSectionIds - remote ids of the magazines whose subscription changes.
     */
    suspend fun setMagazineNotificationStatus(
        notificationsEnabled: Boolean,
        remoteSectionIds: List<String>
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // update subscriptions
            val csIdsString = remoteSectionIds.joinToString(",")
            val updateResponse = if (!notificationsEnabled) {
                flapService.clearBellStatus(csIdsString)
            } else {
                flapService.updateBellStatus(csIdsString)
            }
            // The local list changes only after a successful response. On failure it stays as it
            // was and the method returns false.
            if (updateResponse is ApiResult.Success && updateResponse.response.success) {
                if (notificationsEnabled) {
                    // union keeps the existing order and drops duplicates: [a, b] union [b, c]
                    // gives [a, b, c].
                    _subscribedMagazineIdsFlow.update { current -> (current union remoteSectionIds)
                        .toList() }
                } else {
                    // Removes every listed id: [a, b, c] with [b] gives [a, c].
                    _subscribedMagazineIdsFlow.update { current -> current
                        .filter { !remoteSectionIds.contains(it) } }
                }
                true
            } else {
                ErrorResponse()
                false
            }
        }
    }

    /** [setMagazineNotificationStatus] under the settings' names. */
    suspend fun updateSubscribedMagazines(subscribe: Boolean, magazineIds: List<String>): Boolean =
        setMagazineNotificationStatus(subscribe, magazineIds)

    /**
     * The magazine with this target: one of the current user's own or contributed magazines,
     * else looked up among the magazines the user contributes to on the server. Null when unknown.
     */
    suspend fun fetchMagazine(magazineTarget: String): flipboard.model.Magazine? {
        return withContext(Dispatchers.IO) {
            val user = FlipboardManager.instance.currentUser
            user.findMagazineByTarget(magazineTarget) ?: runCatching {
                FlipboardManager.instance.accountService.apiService.getContributorMagazines(user.uid)
                    .blockingFirst().magazines
                    ?.firstOrNull { it.magazineTarget == magazineTarget }
            }.getOrNull()
        }
    }

    /** The contributors of the magazine with this target; empty when they can't be loaded. */
    suspend fun fetchContributors(magazineTarget: String): List<flipboard.model.Commentary> {
        return withContext(Dispatchers.IO) {
            runCatching {
                FlipboardManager.instance.accountService.apiService.getMagazineContributors(magazineTarget)
                    .blockingFirst().contributors
            }.getOrNull().orEmpty()
        }
    }
}
