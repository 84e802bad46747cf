package flipboard.gui.board

import ads.ActionBarTracker
import ads.BoardActions
import ads.MagazineActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import app.ads2.ActionSheet
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util.StringFormatter

fun ActionSheet.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    if (section.isRootTopicBoard) {
        addItem(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            BoardActions.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.magazine_menu_personalize) {
            onSelect()
            BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom) { personalized ->
                ActionBarTracker.onPersonalizeResult(flipboardActivity, section, navFrom, personalized)
            }
        }
    }
}

fun ActionSheet.addOwnerMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    FlipboardManager.instance.currentUser.findMagazine(section.meta.getMagazineTarget())?.takeIf {
        FlipboardManager.instance.currentUser.userId == it.author.userid
    }?.let { magazine ->
        addItem(StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            MagazineActions.showMagazineSettingsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}
