/*
 * Outcome of an action: unchanged, completed, or failed with an ActionFailureReason.
 */
package commentary

sealed class ActionResult {
    object Unchanged: ActionResult()
    object Completed: ActionResult()
    class Failure(val failureReason: ActionFailureReason): ActionResult()
}
