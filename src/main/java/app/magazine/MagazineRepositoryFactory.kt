/*
 * Builds a MagazineRepository around whichever FlapService the caller passes in.
 */
package app.magazine

import api.client.FlapService

class MagazineRepositoryFactory() {

    fun create(flapService: FlapService) = MagazineRepository(flapService)
}
