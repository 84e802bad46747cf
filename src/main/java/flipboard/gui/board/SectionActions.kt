/*
 * Adds section edit actions to an OptionsMenu. Every added item calls onSelect before opening its
 * screen, and passes navMethod and navFrom through.
 */
package flipboard.gui.board

import ads.ActionBarTracker
import ads.BoardActions
import ads.MagazineActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OptionsMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util.StringFormatter

fun OptionsMenu.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // Root topic boards get an edit item titled with the section's title; other sections get a
    // personalize item.
    if (section.isRootTopicBoard) {
        addItemWithTitle(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            BoardActions.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.magazine_menu_personalize) {
            onSelect()
            // The personalized flag this callback receives is forwarded to
            // ActionBarTracker.openFollowedTopic.
            BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom) { personalized ->
                ActionBarTracker.openFollowedTopic(flipboardActivity, section, navFrom, personalized)
            }
        }
    }
}

fun OptionsMenu.addOwnerMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // Adds nothing unless the magazine target resolves to a current-user magazine whose author
    // userid matches the user's id.
    FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.takeIf {
        FlipboardManager.instance.currentUser.userId == it.author.userid
    }?.let { magazine ->
        addItemWithTitle(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            MagazineActions.showMagazineSettingsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}
