package flipboard.model

import base.BaseModel

/** model class for editorial boards */
class EditorialBoards(boards: List<TopicInfo>?) : BaseModel() {
    val boards: List<TopicInfo>?

    init {
        this.boards = boards
    }
}
