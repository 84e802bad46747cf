package jobs

import flipboard.app.TestFlipboardApplication
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base of the job tests: the app runs as the manifest starts it, and no exception may escape its threads. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    @After
    fun noUncaughtExceptions() {
        val uncaught = ArrayList(TestFlipboardApplication.uncaught)
        TestFlipboardApplication.uncaught.clear()
        assertTrue("exceptions escaped the app's threads: $uncaught", uncaught.isEmpty())
    }
}
