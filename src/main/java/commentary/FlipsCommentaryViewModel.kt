/*
 * Loads the flips for one comment item through the repository and exposes the resulting list and
 * UI state as read-only state flows for a screen to collect. Setting an item starts a load, and
 * refresh repeats it for the same item.
 */
package commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.flipboard.data.models.Commentary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FlipsCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository
) : ViewModel() {

    lateinit var commentItem: CommentItem
        private set

    /**
     * Starts as an empty list with the Idle state, so collectors see no rows until the first load
     * writes the repository's result.
     */
    private val commentariesState: MutableStateFlow<List<Commentary>?> =
        MutableStateFlow(emptyList())

    private val uiStateFlow: MutableStateFlow<FlapState> =
        MutableStateFlow(FlapState.Idle)

    val uiState: StateFlow<FlapState>
            get() = uiStateFlow.asStateFlow()

    val commentaries: Flow<List<Commentary>?>
            get() = commentariesState.asStateFlow()

    fun updateCommentItem(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Needs updateCommentItem to have run first, since reading the lateinit item before
            // that throws; the repository result is destructured into the new list and the new
            // state.
            val (newFlips, newUiState) = commentaryRepository.getFlips(commentItem)
            commentariesState.value = newFlips
            uiStateFlow.value = newUiState
        }
    }
}
