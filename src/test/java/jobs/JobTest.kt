package jobs

import flipboard.app.TestFlipboardApplication
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the job tests: the app runs as the manifest starts it, and no exception may escape its threads. Each test
 * ends its app as the end of its process would, so nothing of it lives on into the next test of the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    @After
    fun endAppThenCheckUncaughtExceptions() {
        AppDriver.closeAll()
        AppDriver.endProcess()
        val uncaught = ArrayList(TestFlipboardApplication.uncaught)
        TestFlipboardApplication.uncaught.clear()
        assertTrue("exceptions escaped the app's threads: $uncaught", uncaught.isEmpty())
    }
}
