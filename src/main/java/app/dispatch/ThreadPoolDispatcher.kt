/*
 * Runs blocks on the main looper through a Handler, on a fixed pool sized by counting cpuN
 * directories, or on a single-thread executor. Pool submissions go through runGuarded, and dispose
 * shuts both pools down.
 */
package app.dispatch

import android.content.Context
import android.os.Handler
import concurrency.runGuarded
import java.io.File
import java.io.FileFilter
import java.util.concurrent.Executors
import java.util.regex.Pattern

internal class ThreadPoolDispatcher(private val context: Context) : Dispatcher {

    /**
     * Sized once at construction; cpu0 to cpu7 gives eight threads.
     */
    private val ioPool = Executors.newFixedThreadPool(countCpuCores())

    /**
     * One worker, so blocks run one at a time in submission order.
     */
    private val serialPool = Executors.newSingleThreadExecutor()

    private fun countCpuCores(): Int {
        try {
            // If the directory is missing or unreadable, listFiles returns null, so .size throws
            // and the catch returns 1.
            return File("/sys/devices/system/cpu/").listFiles(FileFilter { pathname -> isCpuDirectory(pathname) }).size
        } catch (e: Exception) {
            // Fall back to a single thread when the CPU directories cannot be listed.
            return 1
        }

    }

    private fun isCpuDirectory(pathname: File): Boolean {
        // Whole-name match: cpu12 counts, but cpufreq and cpuidle do not.
        return Pattern.matches("cpu[0-9]+", pathname.name)
    }

    override fun postToMain(block: () -> Unit) {
        // Posting queues the block on the main thread, so it runs later even when called from the
        // main thread.
        Handler(context.mainLooper).post {
            block()
        }
    }

    override fun runOnIo(block: () -> Unit) {
        runGuarded {
            ioPool.execute {
                block()
            }
        }
    }

    override fun runSerially(block: () -> Unit) {
        runGuarded {
            serialPool.execute {
                block()
            }
        }
    }

    override fun dispose() {
        ioPool.shutdown()
        serialPool.shutdown()
    }
}
