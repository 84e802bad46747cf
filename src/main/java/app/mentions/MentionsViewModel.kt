/*
 * Keeps a Compose text field and a MentionEditor in step, and searches for profiles while the
 * editor reports that a mention is being typed. Each edit goes first to validateMentions. A
 * non-negative result means the editor changed the text, so the field is rebuilt from the editor;
 * otherwise the edit goes through onTextChanged as typed. Search results live in mentionsFlow,
 * which each edit, selection or clear replaces, and mentionsStringState is set again after every
 * change.
 */
package app.mentions

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.Mention
import app.feed.MentionEditor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch

/**
 * Primary state container
 */
class MentionsViewModel(
    private val mentionsRepository: MentionsRepository
) : ViewModel() {

    //Compose State
    var textFieldValue = mutableStateOf(TextFieldValue())
        private set

    //Mentions stored here
    private val mentionsFlow = MutableStateFlow<List<Mention>>(emptyList())

    //Search currently running, if any
    private var searchJob: Job? = null

    //Current mentions string
    private var mentionsString = MentionEditor()

    //Full Mentions String
    var mentionsStringState = mutableStateOf(mentionsString)
        private set

    /**
     * True only when the service id given to initialize is exactly "flipboard"; it is passed to
     * onTextChanged as shouldUpdateQuery.
     */
    var isFlipboard = true
        private set

    /**
     * Callers get a read-only Flow and can't set the results themselves.
     */
    val mentions: Flow<List<Mention>>
        get() = mentionsFlow.buffer()

    fun initialize(
        serviceId: String,
        initialMentionsString: MentionEditor = MentionEditor()
    ) {
        this.isFlipboard = serviceId == "flipboard"
        mentionsString = initialMentionsString
        mentionsStringState.value = initialMentionsString
        // The cursor starts at the end of the initial text, e.g. offset 5 for "hi @x".
        textFieldValue.value = TextFieldValue(
            text = mentionsString.text,
            selection = TextRange(mentionsString.text.length)
        )
    }

    fun onTextFieldValueChanged(textFieldValue: TextFieldValue) {
        val currentSelection = textFieldValue.selection

        // Validate mentions before updating text
        val adjustedCursor = mentionsString.validateMentions(
            updatedText = textFieldValue.text,
            updateStartIndex = currentSelection.start,
            updateEndIndex = currentSelection.end
        )

        if (adjustedCursor > -1) {
            // Mentions were adjusted, so the text field follows the mentions string
            val composition = this.textFieldValue.value.composition
            // A cursor past the end of the changed text falls back to 0: with new text of length
            // 4, an adjusted cursor of 6 becomes 0.
            val safeSelectionPosition = if(adjustedCursor > mentionsString.text.length) 0 else adjustedCursor
            this.textFieldValue.value = TextFieldValue(
                text = mentionsString.text,
                selection = TextRange(safeSelectionPosition),
                composition = composition
            )
            mentionsStringState.value = mentionsString
        } else {
            // Normal text update
            mentionsString.onTextChanged(
                updatedText = textFieldValue.text,
                updateStartIndex = currentSelection.start,
                updateEndIndex = currentSelection.end,
                shouldUpdateQuery = isFlipboard
            )
            this.textFieldValue.value = textFieldValue
            mentionsStringState.value = mentionsString
        }

        //Start the search or clear the results
        searchJob?.cancel()
        // Cancelling the previous job first means an older, slower search can't overwrite the
        // results of a later edit.
        searchJob = viewModelScope.launch {
            if (mentionsString.isTypingMention()) {
                // The repository returns an empty list when the request fails or finds nothing.
                mentionsFlow.value = mentionsRepository.searchMentions(mentionsString.getQueryName())
            } else {
                mentionsFlow.value = emptyList()
            }
        }
    }

    fun selectMention(mention: Mention, addSpace: Boolean = false) {
        // Cancelling and clearing before addMention keeps a pending search from refilling the list
        // after the choice.
        searchJob?.cancel()
        mentionsFlow.value = emptyList()

        // The return value from addMention becomes the new cursor offset.
        val selectionStart = mentionsString.addMention(mention, addSpace)
        val composition = textFieldValue.value.composition
        textFieldValue.value = TextFieldValue(
            text = mentionsString.text,
            selection = TextRange(selectionStart),
            composition
        )

        mentionsStringState.value = mentionsString
    }

    fun removeMention(mention: Mention) {
        mentionsString.removeMention(mention)
        // The cursor always moves to the end of the text, wherever it was before the removal.
        textFieldValue.value = TextFieldValue(
            text = mentionsString.text,
            selection = TextRange(mentionsString.text.length)
        )
        mentionsStringState.value = mentionsString
    }

    // Appends an @ and runs it through the regular text update
    fun insertMentionSymbol() {
        val currentValue = textFieldValue.value
        // The @ goes at the end, not at the cursor, so "hi" with the cursor at 0 becomes "hi@"
        // with the cursor at 3.
        val newText = currentValue.text + "@"
        val newSelection = TextRange(
            start = newText.length,
            end = newText.length
        )

        // Reuse the same text update logic
        onTextFieldValueChanged(
            currentValue.copy(
                text = newText,
                selection = newSelection
            )
        )
    }

    fun clear() {
        // A new MentionEditor replaces the old one, so mentionsStringState ends up holding a new
        // object.
        mentionsString = MentionEditor()
        searchJob?.cancel()
        mentionsFlow.value = emptyList()
        textFieldValue.value = TextFieldValue()
        mentionsStringState.value = mentionsString
    }
}
