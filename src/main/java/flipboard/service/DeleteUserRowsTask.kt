/*
 * Deletes every row of the named table whose uid matches the user, binding the uid as a query
 * argument, and logs how many rows went when the manager's log is enabled.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog

class DeleteUserRowsTask internal constructor(
    private val user: UserSession,
    private val manager: FlipboardManager,
    private val table: String
) : DatabaseOperation() {

    override fun execute() {
        val count = delete("uid = ?", arrayOf(user.uid))
        val log = manager.log
        if (log.isEnabled) {
            // The main log uses the bare tag; any other log appends its own name to it.
            Log.i(
                if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                "Deleted $count rows for user $user from table $table"
            )
        }
    }
}
