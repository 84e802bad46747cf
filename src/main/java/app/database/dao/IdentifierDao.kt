package app.database.dao

import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal

/**
 * Queries of the `identifier` table and of `identifier_deal`, the deals each identifier matched
 * (implemented by [IdentifierDaoImpl]).
 */
interface IdentifierDao {
    suspend fun deleteAll()

    suspend fun insert(identifier: Identifier)

    suspend fun getAll(): List<Identifier>

    suspend fun insertDeal(identifierDeal: IdentifierDeal)

    suspend fun deleteDeal(userId: Long, dealId: String)

    suspend fun deleteAllDeals()
}
