/*
 * Passes a selected BoardRanking straight to the view model's ranking-selection handler.
 */
package app.customfeed

import eb.BoardRanking

internal class RankingSelected(private val viewModel: CustomFeedViewModel) : (BoardRanking) -> Unit {
    override fun invoke(ranking: BoardRanking) {
        viewModel.onRankingSelected(ranking)
    }
}
