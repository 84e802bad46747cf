/*
 * Matches sections whose title contains the given text, ignoring case. A null title never matches.
 */
package app.sections

import flipboard.service.Section

class TitleContainsPredicate(val sequence: CharSequence): Function1<Section, Boolean>{
    override fun invoke(section: Section): Boolean {
        val title = section.title
        if(title!=null){
            return title.contains(this.sequence, true)
        }
        return false
    }

}
