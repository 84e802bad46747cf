/*
 * Records how often each web domain is hit and answers suggestion queries from the domain history
 * database, reading up to a fixed number of stored rows.
 */
package com.flipboard.customFeed

import app.customfeed.WebdomainHistoryEntity
import flipboard.service.ConfigSettingStore

class WebdomainRepository {

    private val database: WebDomainHistoryDatabase = WebDomainHistoryDatabase.db

    suspend fun addDomain(domainSource: String) {
        val dao = database.getDomainHistoryDao()
        val currentDomain = dao.findBySourceDomain(domainSource)
        // A domain stored with hitCount 3 is written back with 4, and an unknown domain starts at
        // 1.
        val newHitCount = (currentDomain.firstOrNull()?.hitCount ?: 0).plus(1)
        dao.insert(
            WebdomainHistoryEntity(
                domainSource,
                newHitCount
            )
        )
    }

    suspend fun getClosestDomains(query: String, limit: Int): List<String> {
        val retrievedummy = database.getDomainHistoryDao().findLatest(150)
       // Matching is a case-sensitive substring search over at most 150 rows, minus the
       // mute-immune domains, so with limit 5 fewer than five may come back even if more matching
       // domains are stored.
       return  retrievedummy.filter {
            it.domainSource.contains(query) && !ConfigSettingStore.config.muteImmuneDomainList.contains(it.domainSource)

        }.take(limit).map { it.domainSource }

    }
    /**
     * Unlike getClosestDomains, this does not apply the muteImmuneDomainList filter.
     */
    suspend fun getDomainRecommendations(limit: Int): List<String> = database.getDomainHistoryDao().findLatest(limit).map{it.domainSource}
}
