package app.feed

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.data.models.ValidSectionLink

class MentionEditor(initialText: String = "") {
  var text: String = initialText

  private var queryStart: Int = -1
  var query: String = ""
    private set
  private var hasMentionInProgress = false

  // Entire list of mentions from the beginning
  val mentions = mutableSetOf<Mention>() // Building up

  // ALl mentions by where they start in text range (start index)
  val mentionsByIndex = mutableMapOf<Int, Mention>()

  private var lastSelectionEnd = 0

  val mentionStart: Int
    get() = queryStart

  fun getQueryName(): String = query.removePrefix("@")

  fun isTypingMention(): Boolean {
    return query.isNotEmpty() && text.contains('@')
  }

  fun getTrimmedText(): String {
    return text.trim()
  }

  /*
  Get difference in text length. Call this before setting the text variable.
   */
  private fun textDelta(updatedText: String, updateStartIndex:Int, updateEndIndex:Int): Int {
    return if (updatedText != text) {
      val countDelta = if (updatedText.length > text.length) 1 else -1
      val fullDelta = if (updateStartIndex > 0) updateStartIndex-1 else 0
      countDelta*(updateEndIndex - fullDelta)
    } else {
      0
    }
  }

  private fun resetState() {
    hasMentionInProgress = false
    query = ""
    queryStart = -1
    lastSelectionEnd = 0
  }

  private fun isMentionIntact(expectedMention: Mention, rawString: String, mentionStartIndex:Int): Boolean {
    return expectedMention.atUsername == safeSubstring(rawString, mentionStartIndex, mentionStartIndex+expectedMention.atUsername.length)
  }

  private fun shiftMentions(fromIndex: Int, diff: Int) {
    // Adjust all mentions with inserted/deleted positions
    val mentionDiff = diff
    // Work backwards to avoid collisions of index and start values
    val sortedMap =
      mentionsByIndex.filter { it.key > fromIndex }
        .let {
          it.toSortedMap(MentionIndexComparator())
        }
    for (oldStart in sortedMap.keys) {
      val mention = mentionsByIndex[oldStart] ?: continue
      mentionsByIndex.remove(oldStart)
      mentionsByIndex[
        clampIndex(index = oldStart + mentionDiff, s = text)
      ] = mention
    }
  }

  private fun clampIndex(index: Int, s: String): Int {
    return when {
      index < 0 -> 0
      index > s.length -> s.length
      else -> index
    }
  }

  private fun safeSubstring(s: String, start: Int, end: Int): String {
    val cleanStart = clampIndex(start, s)
    val cleanEnd = clampIndex(end, s)
    return s.substring(cleanStart, Math.max(cleanStart, cleanEnd)) // range for substring can be 0 length
  }

  private class MentionIndexComparator : Comparator<Number> {
    override fun compare(o1: Number, o2: Number): Int {
      return compareValues(o2.toInt(), o1.toInt())
    }
  }

  private fun updateQuery(searchStart: Int, previousEnd: Int, updateEnd: Int, updatedText: String) {
    // Check if new mention in progress
    if (updatedText != text) {
      val isTypingAt = !hasMentionInProgress
      if (isTypingAt) {
        // Could be new mention if only typing '@'
        val substring = updatedText.substring(searchStart, updateEnd)
        val atIndex = substring.indexOfFirst { it == '@' }
        if (atIndex >= 0 && substring.count{ it == '@' } == 1) {
          hasMentionInProgress = true
          // beginning to type in at... setup the query string
          query = substring.substring(atIndex, Math.min(substring.length, atIndex+20)) // cap at 20 chars
          queryStart = searchStart + atIndex
        }

      } else {
        // Mention in progress (with possible other characters)
        val changeRange = searchStart..(previousEnd - 1).coerceAtLeast(searchStart)
        val queryRange = (queryStart + 1 .. queryStart + query.length) // queryStart is the position of the at sign, which the range excludes

        // Calculate new query
        val textAdded = (updateEnd - previousEnd)

        if (changeRange.last <= queryStart &&
          updatedText.getOrNull(queryStart+textAdded) == '@' ) {
          // Detect the at sign moved by the added text and move the queryStart along
          queryStart += textAdded
          return
        }

        if (queryRange.first <= changeRange.first && changeRange.first <= queryRange.last) {
          val newQueryEndIndex = updateEnd + query.length - Math.min(previousEnd, queryStart + query.length)
          query = updatedText.substring(queryStart, queryStart + newQueryEndIndex)
        } else if (changeRange.first <= queryStart && queryStart <= changeRange.last) {
          // Not in query, replaced the beginning part of the region to start mention
          val substring = updatedText.substring(searchStart, updateEnd)
          if (substring.count { it == '@' } == 1) {
            // New overlapping mention
            val atIndex = substring.indexOf('@')
            val atIndexDiff = atIndex - (queryStart - searchStart)
            val newQueryEndIndex = updateEnd + query.length - previousEnd - atIndexDiff
            queryStart += atIndexDiff

            query = safeSubstring(updatedText, queryStart, queryStart + newQueryEndIndex)
          } else {
            // Reset
            resetState()
          }
        }
      }
    }
  }

  private fun removeMentionsAt(list: List<Int>) {
    val sortedKeys = list.sortedDescending()
    for (removeIndex in sortedKeys) {
      mentionsByIndex[removeIndex]?.let {
        val rangeEnd = clampIndex(removeIndex+it.atUsername.length, text)
        mentions.remove(it)
        text = text.replaceRange(removeIndex, rangeEnd, "")
        shiftMentions(fromIndex = removeIndex, diff = removeIndex-rangeEnd)
      }
      mentionsByIndex.remove(removeIndex)
    }

    if (list.isNotEmpty()) {
      resetState()
    }
  }

  fun toMentionLinks(): List<MentionLink> {
    val firstNonWhiteSpaceIndex = text.length - text.trimStart().length
    return mentionsByIndex.map { (mentionIndex, mention) ->
      MentionLink(
        id = mention.userId,
        textLoc = listOf(mentionIndex - firstNonWhiteSpaceIndex, mention.atUsername.length)
      )
    }
  }

  fun removeMention(mention:Mention) {
    mentionsByIndex.filter{ it.value == mention }.keys.let{ keys: Set<Int> ->
      keys.firstOrNull()?.let {
        removeMentionsAt(listOf(it))
      }
    }
  }

  fun onTextChanged(updatedText:String, updateStartIndex:Int, updateEndIndex:Int, shouldUpdateQuery:Boolean) {
    // Have the delta in text separate from the delta in mention search start
    val wordSearchOffset = if (updateStartIndex > 0) updateStartIndex-1 else 0 // Range of characters before highlighted region where mention could be

    if (updatedText != text) {
      if (shouldUpdateQuery) {
        updateQuery(
          searchStart = wordSearchOffset,
          previousEnd = lastSelectionEnd,
          updateEnd = updateEndIndex,
          updatedText = updatedText
        )
      }

      // Cache the size difference in the mentions
      val mentionDiff = textDelta(updatedText, updateStartIndex, updateEndIndex)

      // Apply text change
      text = updatedText

      shiftMentions(fromIndex = wordSearchOffset, diff = mentionDiff)
    }

    lastSelectionEnd = updateEndIndex
  }

  // Add mention at where the query is
  @Synchronized
  fun addMention(mention: Mention, addDirectToStart: Boolean): Int {
    if (addDirectToStart) {
      if (mention == mentionsByIndex[0]) {
        // This mention is the same as another at the front
        return mention.atUsername.length
      }
      queryStart = 0
      query = ""
    }

    mentions.add(mention)
    val replacement = mention.atUsername + " "
    val modifiedText = text.replaceRange(queryStart, queryStart+query.length, replacement)
    val newCursorPosition = clampIndex(queryStart+replacement.length, modifiedText)

    // Apply modified text
    text = modifiedText

    // Cache the size difference in the mentions
    val mentionDiff = clampIndex(newCursorPosition-queryStart-query.length, text)

    // Update mention positions
    shiftMentions(fromIndex = queryStart - 1, diff = mentionDiff)

    // Add mention
    mentionsByIndex[queryStart] = mention

    // Clear state and restore
    resetState()

    return newCursorPosition
  }

  // If the updated text doesn't have the mention string at its position, assume it is corrupted and remove it
  // Return the new cursor position
  fun validateMentions(updatedText: String, updateStartIndex: Int, updateEndIndex: Int): Int {
    //Check all mentions for their start range and corruption
    var mentionsToRemove = mutableListOf<Int>()

    val mentionDiff = textDelta(updatedText, updateStartIndex, updateEndIndex) // Get difference in mentions for looking at ranges for corruption

    val mentionKeys = mentionsByIndex.keys.sortedDescending()
    for (mentionIndex in mentionKeys) {
      // With possible text length changes, need to take this into account when checking if the mention indices are valid
      val modifiedIndexForCheckingChanges = if (mentionIndex > updateStartIndex) clampIndex(mentionIndex+mentionDiff, text) else mentionIndex
      mentionsByIndex[mentionIndex]?.let {
        if (!isMentionIntact(it, updatedText, modifiedIndexForCheckingChanges)) {
          // Corrupted range on top of updated text
          mentionsToRemove.add(mentionIndex)
        }
      }
    }

    removeMentionsAt(mentionsToRemove.toList())

    return mentionsToRemove.lastOrNull() ?: -1
  }

  companion object {

    private fun buildEditor(text:String?, sectionLinks:List<ValidSectionLink>?): MentionEditor {
      val safeText = text ?: ""
      val mentionEditor = MentionEditor(safeText)
      val resultString = StringBuilder()

      var subtractAdjustment = 0 // The modifier of text length if sectionLinks are attached
      sectionLinks?.filter{ it.referringTextLoc != null }?.sortedWith(SectionLinkOrderComparator())
        ?.forEach { sectionLink ->
          val mention = sectionLink.toMention()
          sectionLink.referringTextLoc?.let { tryRange ->
            // Missing start or length default to 0
            val range = Pair(tryRange.getOrNull(0) ?: 0, tryRange.getOrNull(1) ?: 0)

            if (range.first >= subtractAdjustment) {
              resultString.append(safeText.substring(subtractAdjustment, range.first))
              subtractAdjustment = range.first + range.second

              resultString.append(mention.atUsername)
              mentionEditor.mentions.add(mention)
              mentionEditor.mentionsByIndex[range.first] = mention
            }
          }
        }

      if (subtractAdjustment > safeText.length) {
        subtractAdjustment = safeText.length
      }
      // Append the rest of the text
      resultString.append(safeText.substring(subtractAdjustment))

      mentionEditor.text = resultString.toString()

      return mentionEditor
    }

    fun Commentary.fromCommentary(): MentionEditor {
      return buildEditor(text, sectionLinks)
    }

    fun String.fromText(sectionLinks: List<ValidSectionLink>?): MentionEditor {
      return buildEditor(this, sectionLinks)
    }

    private fun ValidSectionLink.toMention(): Mention {
      return Mention(
        username = username ?: "",
        userId = userId ?: "",
        userDisplayName = title ?: "",
        userAvatarUrl = imageUrl ?: image?.firstCandidateUrl,
        remoteId = remoteId,
      )
    }

    private class SectionLinkOrderComparator : Comparator<ValidSectionLink> {
      override fun compare(o1: ValidSectionLink, o2: ValidSectionLink): Int {
        val index1 = o1.referringTextLoc?.firstOrNull() ?: -1
        val index2 = o2.referringTextLoc?.firstOrNull() ?: -1

        return compareValues(index1, index2)
      }
    }
  }
}
