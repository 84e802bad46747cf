/*
 * Checks a host name through the remote service and wraps the response's success flag in
 * a NetworkResult.
 */
package app.mastodon2

import api.client.FlapService
import mapping.ResponseMapper
import network.NetworkResult

class MastodonRepository
    (private val flapService: FlapService) {
    suspend fun verifyMastodonHost(hostName: String): NetworkResult<Boolean> =
        ResponseMapper.map(flapService.verifyMastodonHost(hostName), mapper = { it.success })

}
