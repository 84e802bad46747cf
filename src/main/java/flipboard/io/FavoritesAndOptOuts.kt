/*
 * Holds a user's favorite and opted-out sections as a pair of lists with value equality, so two
 * instances with equal lists compare and hash alike.
 */
package flipboard.io

import flipboard.service.Section

class FavoritesAndOptOuts(
        userFavorites: List<Section>,
        userOptOuts: List<Section>) {

    val favorites: List<Section> = userFavorites

    val optOuts: List<Section> = userOptOuts

    /**
     * Aliases of favorites and optOuts that return the same list objects.
     */
    val userFavorites: List<Section>
        get() = favorites

    val userOptOuts: List<Section>
        get() = optOuts

    /**
     * Lists compare element by element, so order matters.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FavoritesAndOptOuts) return false

        if (favorites != other.favorites) return false
        if (optOuts != other.optOuts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = favorites.hashCode()
        result = 31 * result + optOuts.hashCode()
        return result
    }

    override fun toString(): String {
        return "FavoritesAndOptOuts(userFavorites=$favorites, userOptOuts=$optOuts)"
    }
}
