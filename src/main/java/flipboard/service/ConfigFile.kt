package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One of the server's static files (services.json, config.json ...) as listeners see it: [load]
 * reads the cached copy or downloads a newer one (through [StaticFileCache]) and hands the bytes to
 * every listener.
 */
class ConfigFile(val info: StaticFileInfo) {

    /** Hears a static file's content. */
    interface Listener {
        /** The file's bytes; throw IOException when they can't be used. */
        @Throws(IOException::class)
        fun onData(fileName: String, data: ByteArray, fromNetwork: Boolean)

        /** The file could not be loaded (no network and no copy, or bad data). */
        fun onFailure(fileName: String, reason: String?) {}
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var loading: Disposable? = null
    private val updates = PublishSubject.create<ConfigFile>().toSerialized()

    /** The file's bytes as last loaded, or null before the first load. */
    @Volatile
    private var lastBytes: ByteArray? = null

    fun readBytes(): ByteArray? = lastBytes

    /** This file, each time new content was loaded. */
    val observers: Observable<ConfigFile>
        get() = updates.hide()

    val fileName: String get() = info.filename

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            loading?.dispose()
        }
    }

    /** Loads the file on a background thread and tells the listeners. */
    fun load(): ConfigFile {
        loading?.dispose()
        loading = StaticFileCache.getOrCreate(info).load()
            .subscribeOn(Schedulers.io())
            .subscribe({ event ->
                val bytes = (event as? ByteContentFile)?.fileBytes
                if (bytes == null) {
                    listeners.forEach { it.onFailure(fileName, "not available") }
                } else {
                    lastBytes = bytes
                    updates.onNext(this)
                    // a copy that needs refetching came from the cache; a fresh one from the network
                    val fromNetwork = !event.shouldScheduleRefetch
                    for (listener in listeners) {
                        try {
                            listener.onData(fileName, bytes, fromNetwork)
                        } catch (e: IOException) {
                            listener.onFailure(fileName, e.message)
                        }
                    }
                }
            }, { error ->
                listeners.forEach { it.onFailure(fileName, error.message) }
            })
        return this
    }

    companion object {
        private val files = HashMap<String, ConfigFile>()

        /** The loader of the static file [fileName] (one of [StaticFileInfo]), shared by all callers. */
        @JvmStatic
        @Synchronized
        fun forName(fileName: String): ConfigFile {
            val info = StaticFileInfo.entries.firstOrNull { it.filename == fileName }
                ?: throw IllegalArgumentException("unknown static file $fileName")
            return files.getOrPut(fileName) { ConfigFile(info) }
        }

        /** Registers [listener] on the file [fileName] and starts loading it. */
        @JvmStatic
        fun load(fileName: String, listener: Listener): ConfigFile =
            forName(fileName).apply { addListener(listener) }.load()
    }
}
