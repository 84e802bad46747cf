package app.ads2

import flipboard.service.FlipboardApp

class CrashAdditionalInfo : ej.a_2() {
    override fun d(report: hj.a_2): Iterable<fj.b_2> {
        val app = FlipboardApp.get()
        val appInfo = app.accountService.appVersion()
        val systemInfo = app.deviceStats
        val displayInfo = app.screenInfo
        val crashInfo = app.crashInfo
        val userInfo = app.currentUser.describe()
        return listOf(
            fj.b_2.r(
                "Additional Info: \n\nappVersion: $appInfo\nsystemInfo: $systemInfo\ndisplayInfo: $displayInfo\n\ncrashInfo: $crashInfo\n\nuserInfo: $userInfo",
                "additional_info.txt"
            )
        )
    }
}
