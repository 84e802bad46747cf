/*
 * Turns a boards response into sections, keeping only the results that have no root topic id and
 * tagging and saving each one.
 */
package app.sections

import flipboard.model.BoardsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Function
object EvsaFenSectionsMapper : Function<BoardsResponse, List<Section>> {
    override fun apply(response: BoardsResponse): List<Section> {
        // A result passes when its root topic is absent or has a null remote id.
        return response.results.filter { evsaFen->
            evsaFen.rootTopic?.remoteid == null
        }.map { evsaFen ->
            (FlipboardManager.instance().currentUser.findSectionById(evsaFen.remoteid) ?: Section(evsaFen)).apply {
                // A section found by id gets the same tag as a newly built one.
                meta.rootTopic = "no_root_topic-bag_board"
                save()
            }
        }
    }
}
