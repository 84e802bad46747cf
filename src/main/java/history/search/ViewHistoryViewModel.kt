/*
 * Extends p0_2 with a view history entity that outside code can only read.
 */
package history.search

import a6.p0_2
import flipboard.history.ViewHistoryEntity

class ViewHistoryViewModel : p0_2<ViewHistoryEntity>() {

    var viewHistoryEntity: ViewHistoryEntity? = null
        private set

}
