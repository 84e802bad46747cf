/*
 * Returns a new AdsRepository on every call, so callers that want shared pacing must keep one
 * instance.
 */
package app.ads3

object AdsRepositoryFactory {
    fun createRepository(): AdsRepository =
        AdsRepository()
}
