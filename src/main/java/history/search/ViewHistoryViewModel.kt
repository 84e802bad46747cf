/*
 * Extends MutableLiveData with a view history entity that outside code can only read.
 */
package history.search

import androidx.lifecycle.MutableLiveData
import flipboard.history.ViewHistoryEntity

class ViewHistoryViewModel : MutableLiveData<ViewHistoryEntity>() {

    var viewHistoryEntity: ViewHistoryEntity? = null
        private set

}
