package meldetor

import db.FlapService
import gb.ResponseMapper
import ib.NetworkResult

class PixelfedRepository(private val flapService: FlapService) {
    suspend fun verifyHost(hostName: String): NetworkResult<Boolean> {
        return ResponseMapper.map(flapService.verifyHost(hostName)) {
            it.success
        }
    }
}
