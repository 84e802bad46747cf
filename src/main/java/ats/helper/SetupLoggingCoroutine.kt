/*
 * Points device storage at a logs folder under the app files directory, and does nothing when
 * device storage is null.
 */
package ats.helper

import kotlinx.coroutines.CoroutineScope

internal class SetupLoggingCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        deviceStorage?.setLogDirectory("${context?.filesDir?.absolutePath}/logs/")
    }
}
