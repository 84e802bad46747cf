/*
 * Checks that starting Robolectric creates the manifest's Application.
 */
package flipboard.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationFromTheManifestIsCreated() {
        // TestFlipboardApplication, which Robolectric picks for the tests, passes because it
        // extends FlipboardApplication.
        assertTrue(RuntimeEnvironment.getApplication() is FlipboardApplication)
    }
}
