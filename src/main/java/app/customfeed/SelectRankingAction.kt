package app.customfeed

import androidx.compose.runtime.MutableState

import eb.BoardRanking

/** Closes the sorting menu and reports [option] as selected. */
internal class SelectRankingAction(
    private val sortingOpen: MutableState<Boolean>,
    private val onSelected: (BoardRanking) -> Unit,
    private val option: BoardRanking,
) : () -> Unit {
    override fun invoke() {
        sortingOpen.value = false
        onSelected(option)
    }
}
