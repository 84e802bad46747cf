/*
 * Attaches one plain-text file, additional_info.txt, to App Center crash reports, filled with app
 * version, device, screen, crash and user details read from the app singleton when the listener
 * runs.
 */
package app.ads2

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardApp

class CrashAdditionalInfo : AbstractCrashesListener() {
    /**
     * The report argument is never read, so every report gets the same five values as they stand
     * at call time.
     */
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val app = FlipboardApp.get()
        val appInfo = app.accountService.appVersion
        val systemInfo = app.deviceStats
        val displayInfo = app.screenInfo
        val crashInfo = app.crashInfo
        val userInfo = app.currentUser.describe()
        return listOf(
            ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n\nappVersion: $appInfo\nsystemInfo: $systemInfo\ndisplayInfo: $displayInfo\n\ncrashInfo: $crashInfo\n\nuserInfo: $userInfo",
                "additional_info.txt"
            )
        )
    }
}
