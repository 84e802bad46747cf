/*
 * Named loggers that write to logcat under the "flip" tag while enabled, prefixing each message
 * with the logger's name unless the name is main. Enabled state lives in the "logs" shared
 * preferences, so init must set logPrefs first. The registry starts with one enabled logger per
 * stored key and caches each name created later. Messages are formatted through StringFormatter
 * and written in logcat lines of at most 2048 characters. Loading the companion also installs a
 * default uncaught exception handler that reports crashes and then hands them on.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.Log
import androidx.collection.ArrayMap
import app.ads2.ErrorLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.usage.AppUsageManager
import app.util.StringFormatter
import app.util.subscribeOnIoThread
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Collections

/**
 * Named logger that writes to logcat under the "flip" tag while it is enabled.
 * Enabled logger names are kept in shared preferences.
 */
class FlipLog(
        @JvmField val name: String,
        isEnabledDefault: Boolean) {

    /**
     * A new value is stored in logPrefs (true under the name, or the key removed) and the switch
     * is logged even when turning off. Setting the same value again does nothing. It needs init to
     * have run, because logPrefs is lateinit.
     */
    @get:JvmName("getEnabledState")
    var isEnabled: Boolean = isEnabledDefault
        set(enabled) {
            if (field != enabled) {
                field = enabled
                val editor = logPrefs.edit()
                if (enabled) {
                    editor.putBoolean(name, true)
                } else {
                    editor.remove(name)
                }
                editor.apply()
                printChunked(LogLevel.DEBUG,
                             StringFormatter.format("%s: logging %s", name, if (field) "on" else "off"))
            }
        }

    /**
     * Each level maps to Log.d, Log.i, Log.w or Log.e in printChunked and log.
     */
    enum class LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Synchronized per logger, so two messages from one logger never interleave their chunks;
     * different loggers can still interleave. Arguments are formatted only while enabled.
     */
    @Synchronized
    private fun logInternal(level: LogLevel, format: String, vararg args: Any?) {
        if (isEnabled) {
            var formatted = StringFormatter.format(format, *args)
            // Compared by name, so any logger named main, not only MAIN, gets no prefix. For
            // example, logger "net" with "%d items" and 3 prints "net: 3 items".
            if (name != "main") {
                formatted = StringFormatter.format("%s: %s", name, formatted)
            }
            printChunked(level, formatted)
        }

    }

    fun debug(format: String, vararg args: Any?) {
        logInternal(LogLevel.DEBUG, format, *args)
    }

    /**
     * The Throwable overloads format the throwable through StringFormatter's %-E pattern; warn
     * uses %-e.
     */
    fun debug(t: Throwable) {
        debug("%-E", t)
    }

    fun error(format: String, vararg args: Any?) {
        logInternal(LogLevel.ERROR, format, *args)
    }

    fun error(t: Throwable) {
        error("%-E", t)
    }

    fun info(format: String, vararg args: Any?) {
        logInternal(LogLevel.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logInternal(LogLevel.WARN, format, *args)
    }

    fun warn(t: Throwable) {
        warn("%-e", t)
    }

    // The same logging with a lazily built message (built only while the logger is enabled).
    inline fun debug(message: () -> String) { if (isEnabled) debug("%s", message()) }
    /**
     * Each lambda runs only while enabled, so an expensive message costs nothing when logging is
     * off. The result goes in as a %s argument, so a % inside it is printed literally.
     */
    inline fun info(message: () -> String) { if (isEnabled) info("%s", message()) }
    inline fun warn(message: () -> String) { if (isEnabled) warn("%s", message()) }
    inline fun error(message: () -> String) { if (isEnabled) error("%s", message()) }
    inline fun d(message: () -> String) { if (isEnabled) debug("%s", message()) }
    /**
     * The variants that take a Throwable append it after ": " through %-E.
     */
    inline fun d(t: Throwable, message: () -> String) { if (isEnabled) debug("%s: %-E", message(), t) }
    inline fun i(message: () -> String) { if (isEnabled) info("%s", message()) }
    inline fun i(t: Throwable, message: () -> String) { if (isEnabled) info("%s: %-E", message(), t) }

    // Shorter names callers use for the same logging.
    fun d(format: String, vararg args: Any?) = debug(format, *args)
    fun i(format: String, vararg args: Any?) = info(format, *args)
    fun w(format: String, vararg args: Any?) = warn(format, *args)
    fun w(t: Throwable) = warn(t)
    fun e(format: String, vararg args: Any?) = error(format, *args)
    /**
     * log always writes at debug level, passing the message as a %s argument.
     */
    fun log(message: String) = debug("%s", message)
    fun getName() = name
    fun isEnabled(): Boolean = isEnabled
    val enabled: Boolean get() = isEnabled
    fun name() = name

    /** The logcat tag of this logger: "flip", or "flip: name" for any but the main one. */
    val tag: String
        get() = if (this === MAIN) Companion.tag else Companion.tag + ": " + name

    companion object {

        /**
         * Set only by init. The isEnabled setter and names read it directly, while getOrCreate
         * first checks whether it is set.
         */
        lateinit var logPrefs: SharedPreferences

        // every name stored in the preferences is an enabled logger
        private val loggersByName by lazy {
            // Built once, on first use, from the keys stored at that moment; keys written to
            // logPrefs later are not reread.
            val loggers = ArrayMap<String, FlipLog>()
            for (key in logPrefs.all.keys) {
                val logger = FlipLog(key, true)
                loggers[logger.name] = logger
            }
            loggers
        }

        /**
         * Logcat tag for every logger's output through printChunked. Logger names go into the
         * message text instead.
         */
        const val tag = "flip"

        /**
         * MAIN and internal are built directly rather than through getOrCreate, so they are not in
         * loggersByName and names does not list them. MAIN starts enabled and internal starts
         * disabled.
         */
        @JvmField
        val MAIN = FlipLog("main", true)

        @JvmField
        val internal = FlipLog("internal", false)

        // Other names callers use for the main logger, its tag and getLog.
        @JvmField val main = MAIN
        @JvmField val DEFAULT = MAIN
        @JvmField val default = MAIN
        @JvmField val root = MAIN
        @JvmField val defaultLog = MAIN
        @JvmField val mainLog = MAIN
        @JvmField val general = MAIN
        @JvmField val loggers = MAIN
        const val log = tag
        const val LOG = tag
        fun getTag() = tag
        fun tag() = tag
        fun defaultTag() = tag
        fun baseTag() = tag
        fun getInternal() = internal
        fun create(name: String) = getOrCreate(name)
        fun getLogger(name: String) = getOrCreate(name)
        fun makeLog(name: String) = getOrCreate(name)
        fun flogGroup(name: String) = getOrCreate(name)
        fun getAllLogNames() = names
        /**
         * Companion shorthands log to MAIN, or to the given logger, adding the throwable after ":
         * " when one is passed.
         */
        fun d(message: String, t: Throwable? = null) = if (t == null) MAIN.debug("%s", message) else MAIN.debug("%s: %-E", message, t)
        fun e(message: String, t: Throwable? = null) = if (t == null) MAIN.error("%s", message) else MAIN.error("%s: %-E", message, t)
        fun d(log: FlipLog, message: String) = log.debug("%s", message)
        fun d(log: FlipLog, message: String, t: Throwable?) = if (t == null) log.debug("%s", message) else log.debug("%s: %-E", message, t)

        /**
         * Captured while the companion initializes, before the init block below replaces it, so it
         * holds the previously installed handler. This declaration must stay above the init block.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        /**
         * Failures in crash reporting are swallowed, so the earlier handler always runs next. If
         * there was none, nothing further happens.
         */
        init {
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    AppUsageManager.reportCrash(thread, throwable)
                } catch (ignore: Throwable) {
                }
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }

        /**
         * Writes the formatted message to the "flipapi" tag in chunks of at most 2048 characters.
         */
        @JvmStatic
        fun log(level: LogLevel, format: String, vararg args: Any) {
            // Unlike printChunked, this writes under the "flipapi" tag and has no enabled check.
            val message = StringFormatter.format(format, *args)
            val length = message.length
            var offset = 0
            while (offset < length) {
                val chunkLength = Math.min(length - offset, 2048)
                val chunk = message.substring(offset, offset + chunkLength)
                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", chunk)
                    LogLevel.INFO -> Log.i("flipapi", chunk)
                    LogLevel.WARN -> Log.w("flipapi", chunk)
                    LogLevel.ERROR -> Log.e("flipapi", chunk)
                }
                offset += chunkLength
            }
        }

        /**
         * Dumps up to the last 500 logcat lines of this process in threadtime format. It returns
         * null if starting the process or reading it throws IOException, and it destroys the
         * process once reading ends.
         */
        fun readLogcat(): String? = try {
            val process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=" + Process.myPid())
            try {
                InputStreamReader(process.inputStream, Charsets.UTF_8).use { it.readText() }
            } finally {
                process.destroy()
            }
        } catch (e: IOException) {
            null
        }

        @JvmStatic
        @Synchronized
        fun getLog(name: String): FlipLog {
            return getOrCreate(name)
        }

        @JvmStatic
        fun getLog(name: String, isEnabled: Boolean): FlipLog = getOrCreate(name, isEnabled)

        /**
         * Returns the registered logger for the name, so repeated calls share one instance and
         * isEnabled applies only the first time; a name stored in logPrefs comes back enabled.
         * Before init it reports an IllegalStateException and returns a new unregistered logger on
         * each call.
         */
        @Synchronized
        fun getOrCreate(name: String, isEnabled: Boolean = false): FlipLog {
            return if (this::logPrefs.isInitialized) {
                loggersByName[name] ?: FlipLog(name, isEnabled).also { loggersByName[name] = it }
            } else {
                ErrorLogger.logException(IllegalStateException("getLog called before the logPrefs has been initialized when attempting to log for $name"))
                FlipLog(name, isEnabled)
            }
        }

        /**
         * A sorted copy taken under the companion lock, so callers can iterate it while loggers
         * are added. For example, {net, ads} yields [ads, net].
         */
        val names: Collection<String>
            @Synchronized get() {
                val nameList = ArrayList<String>(loggersByName.keys)
                Collections.sort(nameList)
                return nameList
            }

        /**
         * Must run before isEnabled changes, names, and registry-backed getOrCreate. Calling it
         * again replaces logPrefs, but an already built registry keeps the keys it read the first
         * time.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        /**
         * Subscribes an empty Observable on the IO thread and returns its Disposable; nothing is
         * emitted.
         */
        fun scheduleCleanup(): Disposable {
            return Observable.empty<Any>().subscribeOnIoThread()
                    .doOnDispose {
                        loggersByName.size
                    }
                    .subscribe()
        }

        /**
         * Returns the last [length] characters of [s] behind a mask prefix, or "n/a" for null.
         */
        @JvmStatic
        fun maskTail(length: Int, s: String?): String = when (s) {
            // With length 4, "abcdef123" becomes "****f123", while the shorter "ab" becomes "*ab".
            // The prefix shows whether anything was cut.
            null -> "n/a"
            else -> {
                val tail = if (s.length > length) s.substring(s.length - length, s.length)
                else s
                val prefix = if (s.length > length) "****"
                else "*"
                prefix + tail
            }
        }

        /**
         * Writes under the "flip" tag with no enabled check, because callers do that gating. A
         * 5000-character message goes out as 2048, 2048 and 904 characters; an empty one writes
         * nothing.
         */
        fun printChunked(level: LogLevel, message: String) {
            val length = message.length
            var offset = 0
            while (offset < length) {
                val chunkLength = Math.min(length - offset, 2048)
                val chunk = message.substring(offset, offset + chunkLength)
                when (level) {
                    FlipLog.LogLevel.DEBUG -> Log.d(tag, chunk)
                    FlipLog.LogLevel.INFO -> Log.i(tag, chunk)
                    FlipLog.LogLevel.WARN -> Log.w(tag, chunk)
                    FlipLog.LogLevel.ERROR -> Log.e(tag, chunk)
                }
                offset += chunkLength
            }
        }

    }
}

/** The same logger under the names some callers use. */
typealias AppLog = FlipLog
typealias Lg = FlipLog
