/*
 * A java.util.logging handler that turns each record into an Android logcat line and, when
 * enabled, also appends it to a per-day log file; install() makes it the only handler on the root
 * logger. The companion holds static settings that are set from outside and read by publish on
 * every record: the verbose flag, the file flag, the log directory and the current file. For file
 * output, each publish re-runs setupLogFile under a lock on the companion. That call points the
 * handler at today's file and, when that file is missing, zips and removes the other .log files in
 * the directory.
 */
package app.util3

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class RemoteLogHandler: Handler() {

    companion object LogFileManager {
        private var verboseLogging: Boolean? = false
        private var fileLoggingEnabled: Boolean? = false
        private var logFile: File? = null
        private var logDir: File? = null

        /**
         * Writes the file as the single entry of a zip whose path is the absolute path with .log
         * replaced by .zip. Returns true only if every step succeeded; any exception is logged as
         * a warning under the companion's logger and gives false.
         */
        private fun compressLogFile(path: File): Boolean {
            val outputPath = File(path.absolutePath.replace(".log", ".zip"))

            try {
                ZipOutputStream(FileOutputStream(outputPath)).use { zipOut ->
                    val entry = ZipEntry(path.name);
                    zipOut.putNextEntry(entry);
                    val bytes = path.readBytes()
                    zipOut.write(bytes, 0, bytes.size);
                    zipOut.closeEntry();
                    return true
                }
            } catch (e: Exception) {
                logWarning("Log file exception: ${e.message}")
            }
            return false
        }

        /**
         * Gathers files whose extension is log in any letter case and deletes each one only after
         * its zip was written, so a failed compression keeps the original. A null directory, or
         * one that listFiles cannot read, does nothing.
         */
        private fun deleteOldLogs(file: File?) {
            file?.listFiles()?.let { files ->
                // Compress every .log file in the directory and delete the original
                var dateSortedList = mutableListOf<File>()
                files.forEach { file ->
                    val extension: String = file.extension.lowercase(Locale.ROOT)
                    println(extension)

                    if (".${file.extension.lowercase(Locale.ROOT)}" == ".log") {
                        dateSortedList.add(file)
                    }
                }

                dateSortedList.forEach { file ->
                    if (compressLogFile(file)) {
                        file.delete()
                    }
                }
            }
        }

        /**
         * Points logFile at the directory plus the current day in yyyy-MM-dd form plus .log, and
         * creates the directory if needed. Only when that file does not exist yet, every existing
         * .log file in the directory is zipped and deleted before the empty file is created. The
         * rollover therefore happens on the first write of a new day. createNewFile may throw
         * IOException.
         */
        @Throws(IOException::class)
        fun setupLogFile(file: File) {
            val path =
                file.absoluteFile.toString() + "/" + DateUtils2.formatDate(
                    Calendar.getInstance(),
                    "yyyy-MM-dd") + ".log"

            setLogFile(File(path))
            if (!file.exists()) {
                file.mkdir()
            }
            getLogFile()?.let { logFile ->
                if (!logFile.exists()) {
                    deleteOldLogs(file)
                    logFile.createNewFile()
                }
            }
        }

        fun getLogFile(): File? {
            return logFile
        }

        fun setLogFile(logFile: File?) {
            LogFileManager.logFile = logFile
        }

        fun setLogDir(file: File?) {
            logDir = file
        }

        fun setVerboseLogging(enabled: Boolean?) {
            verboseLogging = enabled
        }

        fun setFileLoggingEnabled(enabled: Boolean?) {
            fileLoggingEnabled = enabled
        }

        /**
         * Replaces every root handler with one instance of this class and lowers the root level to
         * FINE, so logDebug records reach publish.
         */
        fun install() {
            // remove handlers from the root logger
            val rootLogger = LogManager.getLogManager().getLogger("")
            rootLogger.handlers.forEach { rootLogger.removeHandler(it) }

            rootLogger.addHandler(RemoteLogHandler())
            rootLogger.level = Level.FINE
        }
    }

    /**
     * Besides the base level and filter check, this drops records from loggers whose name contains
     * okhttp3. A null record or a null logger name is also rejected, because null compared with
     * false is false.
     */
    override fun isLoggable(record: LogRecord?): Boolean {
        return super.isLoggable(record) && record?.loggerName?.contains("okhttp3") == false
    }

    override fun publish(record: LogRecord?) {
        if (!isLoggable(record)) return

        // Find the first caller frame outside this handler
        val stackTrace = Thread.currentThread().stackTrace
        // Index 0 stands for no usable frame, and such records are dropped.
        val callerIndex = findCallerIndex(stackTrace)
        if (callerIndex == 0) return
        val caller = stackTrace[callerIndex]
        val record = record ?: return
        // Levels other than SEVERE, WARNING, INFO and FINE map to Log.DEBUG.
        val priority = toAndroidPriority(record.level ?: Level.FINE)

        val timestampPrefix = timestamp()
        // Both lines share one timestamp; only the file line carries the thread name and ends in a
        // newline.
        var logMessage = formatConsoleLine(record, caller, timestampPrefix)
        var fileMessage = formatFileLine(record, caller, timestampPrefix)

        // Both lines get the throwable's full stack trace appended after a colon.
        if (record.thrown != null) {
            logMessage += ": " + Log.getStackTraceString(record.thrown)
        }

        if (record.thrown != null) {
            fileMessage += ": " + Log.getStackTraceString(record.thrown)
        }

        try {
            // With verbose off, only WARN and ERROR records reach logcat; a null flag behaves as
            // on.
            if (verboseLogging != false) {
                Log.println(priority, "SelmeMexLogger", logMessage)
            } else {
                // console messages can be WARN or ERROR.
                if (priority == Log.WARN || priority == Log.ERROR) {
                    Log.println(priority, "SelmeMexLogger", logMessage)
                }
            }

            // If no directory was set, the file given to setLogFile is used as it is; with neither
            // set, nothing is written. A null flag counts as off. Any failure here, including an
            // IOException from setup, goes to logcat instead of propagating.
            if (fileLoggingEnabled == true) {
                synchronized(LogFileManager) {
                    RemoteLogHandler.logDir?.let { logDirPath ->
                        LogFileManager.setupLogFile(logDirPath)
                    }
                    RemoteLogHandler.logFile?.appendText(fileMessage)
                }
            }
        } catch (ex: Exception) {
            Log.e(RemoteLogHandler::class.java.simpleName, "Error logging message", ex)
        }
    }

    override fun flush() {
        // Not required for logcat.
    }

    override fun close() {
        // Not required for logcat.
    }

    private fun formatLocation(caller: StackTraceElement): String {
        return "(${caller.fileName}:${caller.lineNumber}) "
    }

    /**
     * For lambdas, whose method is invoke, the name comes from the class name between the first
     * two dollar signs, e.g. Screen$load$1 gives load(). A method such as fetch$default gives
     * fetch(); any other method name is used unchanged.
     */
    private fun formatMethodName(caller: StackTraceElement): String {
        return if (caller.methodName.startsWith("invoke")) caller.className.substringAfter("$").substringBefore("$") + "() " else if (caller.methodName.contains("$")) caller.methodName.substringBefore("$") + "() " else caller.methodName + "() "
    }

    /**
     * Only the four levels mapped in publish get the full prefix. Any other level writes the bare
     * message with no timestamp or newline, and a null message in that case gives an empty string.
     */
    private fun formatFileLine(record: LogRecord?, caller: StackTraceElement, timestampPrefix: String) : String {
        return when (record?.level?.intValue()) {
            Level.SEVERE.intValue() -> timestampPrefix + "ERROR 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + currentThreadPrefix() + record.message + "\n"
            Level.WARNING.intValue() -> timestampPrefix + "WARNING 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + currentThreadPrefix() + record.message + "\n"
            Level.INFO.intValue() -> timestampPrefix + "INFO 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + currentThreadPrefix() + record.message + "\n"
            Level.FINE.intValue() -> timestampPrefix + "DEBUG 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + currentThreadPrefix() + record.message + "\n"
            else -> {
                record?.message
            }
        } ?: ""
    }

    /**
     * Same layout as the file line, but without the thread name or the trailing newline.
     */
    private fun formatConsoleLine(record: LogRecord?, caller: StackTraceElement, timestampPrefix: String) : String {
        return when (record?.level?.intValue()) {
            Level.SEVERE.intValue() -> timestampPrefix + "ERROR com.selmemex.ats 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + record.message
            Level.WARNING.intValue() -> timestampPrefix + "WARNING com.selmemex.ats 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + record.message
            Level.INFO.intValue() -> timestampPrefix + "INFO com.selmemex.ats 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + record.message
            Level.FINE.intValue() -> timestampPrefix + "DEBUG com.selmemex.ats 2.4.0 " + formatLocation(caller) + formatMethodName(caller) + record.message
            else -> {
                record?.message
            }
        } ?: ""
    }

    private fun currentThreadPrefix(): String {
        return "${Thread.currentThread().name}: "
    }

    /**
     * Date and time with milliseconds and a numeric zone offset, followed by a space.
     */
    private fun timestamp(): String {
        return "${DateUtils2.formatDate(Calendar.getInstance(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ")} "
    }

    private fun toAndroidPriority(level: Level): Int {
        return when (level.intValue()) {
            Level.SEVERE.intValue() -> Log.ERROR
            Level.WARNING.intValue() -> Log.WARN
            Level.INFO.intValue() -> Log.INFO
            Level.FINE.intValue() -> Log.DEBUG
            else -> Log.DEBUG
        }
    }

    /**
     * Scans from index 7 for the first frame whose class name does not contain this handler's
     * simple name, so frames of the companion are skipped too. Returns 0 for a null trace or when
     * no frame qualifies.
     */
    private fun findCallerIndex(stackTrace: Array<StackTraceElement>?): Int {
        if (stackTrace == null) return 0
        for (i in 7 until stackTrace.size) {
            val element = stackTrace[i]
            val className = element.className ?: ""
            if (!className.contains(RemoteLogHandler::class.java.simpleName)) {
                return i
            }
        }
        return 0
    }
}
