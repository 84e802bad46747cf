/*
 * Wraps the service's Pixelfed host check, passing the raw response to ResponseMapper with a
 * lambda that selects its success flag.
 */
package meldetor

import api.client.FlapService
import mapping.ResponseMapper
import network.NetworkResult

class PixelfedRepository(private val flapService: FlapService) {
    suspend fun verifyHost(hostName: String): NetworkResult<Boolean> {
        return ResponseMapper.map(flapService.verifyPixelfedHost(hostName)) {
            it.success
        }
    }
}
