/*
 * Builds the list shown by a magazine picker by merging the user's own and contributor magazines,
 * optionally dropping one excluded magazine, filtering by title search and sorting. The result is
 * published through a StateFlow. Every change to sort, filter or search goes through
 * processMagazineLists, which cancels any pending run so only the latest inputs reach the flow.
 * The chosen sort is saved as an enum ordinal in the preference store and read back at
 * construction.
 */
package app.compose.singletons

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import app.preference.Preference2 as Preference
import app.preference.PreferenceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MagazinePickerViewModel(
    private val myMagazinesProvider: () -> List<Magazine>,
    private val contributorMagazinesProvider: () -> List<Magazine>,
    private val userPreferences: PreferenceStore
) : ViewModel() {

    /**
     * Saved by ordinal, so the order of these constants defines the stored values, and a missing
     * preference maps to index 0, MY_ORDER.
     */
    enum class MagazineSortType {
        MY_ORDER,
        MOST_RECENT,
        A_TO_Z,
        Z_TO_A
    }

    private val _magazines = MutableStateFlow<List<Magazine>>(emptyList())
    val magazines = _magazines

    private var _sortType by mutableStateOf(
        MagazineSortType.entries[userPreferences.getInt(
            Preference.create_flip_magazine_sort_type,
            0
        )]
    )
    var sortType: MagazineSortType
        get() = _sortType
        /**
         * Renamed so the JVM setter does not clash with setSortType; assigning here neither
         * recomputes the list nor saves the choice.
         */
        @JvmName("assignSortType")
        set(value) {
            _sortType = value
        }

    private var _selectedMagazine: Magazine? = null
    val selectedMagazine: Magazine?
        get() = _selectedMagazine

    private var _searchText by mutableStateOf("")
    private val searchText: String
        get() = _searchText

    private var excludedRemoteId: String? = null
    private var showExcluded: Boolean = true

    private var processJob: Job? = null

    private fun processMagazineLists(search: String) {
        // Read before launching so each run keeps the sort that was current when it started.
        val sort = _sortType
        // Cancelling first stops an older run from emitting after a newer one.
        processJob?.cancel()
        processJob = viewModelScope.launch {
            val sorted = withContext(Dispatchers.IO) {
            var magazines =
                (myMagazinesProvider() + contributorMagazinesProvider())

            if (showExcluded == false) {
                magazines = magazines.filter { it.remoteid != excludedRemoteId }
            }

            // A blank search keeps every magazine; otherwise "tech" matches a title like "Daily
            // Tech News" regardless of case.
            if (search.isNotEmpty()) {
                magazines = magazines.filter { it.title.contains(search, ignoreCase = true) }
            }

            sortMagazines(magazines, sort)
            }
            _magazines.emit(sorted)
        }
    }

    private fun sortMagazines(
        magazines: List<Magazine>,
        sortType: MagazineSortType
    ): List<Magazine> {
        return when (sortType) {
            MagazineSortType.A_TO_Z -> sortAToZ(magazines)
            MagazineSortType.MOST_RECENT -> sortMostRecent(magazines)
            // Keeps the merged order: own magazines first, then contributor magazines.
            MagazineSortType.MY_ORDER -> magazines
            MagazineSortType.Z_TO_A -> sortZToA(magazines)
        }
    }


    fun refreshMagazines() {
        processMagazineLists(searchText)
    }

    fun setSortType(newSortType: MagazineSortType) {
        _sortType = newSortType
        processMagazineLists(searchText)
        userPreferences.setInt(Preference.create_flip_magazine_sort_type, newSortType.ordinal)
    }

    fun updateFilter(selectedRemoteId: String?, excludedRemoteId: String?, showExcluded: Boolean) {
        this.excludedRemoteId = excludedRemoteId
        this.showExcluded = showExcluded
        processMagazineLists(searchText)

        // A null id keeps the previous selection; the lookup ignores the current search and
        // exclusion.
        if (selectedRemoteId != null) {
            _selectedMagazine = findMagazineByRemoteId(selectedRemoteId)
        }

    }

    /**
     * Own magazines are searched first, so they win when an id appears in both lists.
     */
    fun findMagazineByRemoteId(remoteId: String): Magazine? {
        return (myMagazinesProvider() + contributorMagazinesProvider()).firstOrNull { it.remoteid == remoteId }
    }

    fun updateSearch(search: String) {
        // Trimming makes a search of only spaces behave like no search.
        _searchText = search.trim()
        processMagazineLists(searchText)
    }

    private fun sortAToZ(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedWith(TitleAscendingComparator())
    }

    private fun sortMostRecent(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedWith(MostRecentComparator())
    }

    private fun sortZToA(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedWith(TitleDescendingComparator())
    }

    private class TitleAscendingComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            // String comparison goes by character code, so uppercase titles sort before lowercase
            // ones.
            return compareValues(o1.title, o2.title)
        }
    }

    private class TitleDescendingComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            return compareValues(o2.title, o1.title)
        }
    }


    /**
     * Newest first, using last-posted time and falling back to creation time when it is missing or
     * not positive. For example, A (lastPosted 0, created 100) scores 100 and B (lastPosted 50)
     * scores 50, so A comes first. A null timestamp compares as smallest and sorts last.
     */
    private class MostRecentComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine?, o2: Magazine?): Int {
            val o2Timestamp = if (o2?.magazineDateLastPosted != null && o2.magazineDateLastPosted > 0) {
                o2.magazineDateLastPosted
            } else {
                o2?.magazineDateCreated
            }

            val o1Timestamp = if (o1?.magazineDateLastPosted != null && o1.magazineDateLastPosted > 0) {
                o1.magazineDateLastPosted
            } else {
                o1?.magazineDateCreated
            }

            return compareValues(o2Timestamp, o1Timestamp)
        }
    }
}
