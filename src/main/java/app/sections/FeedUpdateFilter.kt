package app.sections

import flipboard.service.BoardRequest
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserScoped
import flipboard.service.UserTitlesUpdate
import ro.h_2

object FeedUpdateFilter: h_2<UserScoped>{
    override fun test(t: UserScoped): Boolean {
        return (t is UserTitlesUpdate) ||
                (t is BoardRequest) ||
                (t is SectionFetchRequest) ||
                (t is SectionUpdateRequest)

    }

}
