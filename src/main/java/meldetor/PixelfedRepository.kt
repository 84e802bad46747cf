package meldetor

import api.client.FlapService
import gb.ResponseMapper
import ib.NetworkResult

class PixelfedRepository(private val flapService: FlapService) {
    suspend fun verifyHost(hostName: String): NetworkResult<Boolean> {
        return ResponseMapper.map(flapService.verifyPixelfedHost(hostName)) {
            it.success
        }
    }
}
