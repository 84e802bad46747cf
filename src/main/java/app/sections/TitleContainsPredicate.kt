package app.sections

import flipboard.service.Section

class TitleContainsPredicate(val sequence: CharSequence): Function1<Section, Boolean>{
    override fun invoke(p1: Section): Boolean {
        val title = p1.title
        if(title!=null){
            return title.contains(this.sequence, true)
        }
        return false
    }

}
