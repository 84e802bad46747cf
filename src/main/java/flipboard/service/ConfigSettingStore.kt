package flipboard.service

import flipboard.model.ConfigSetting
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import serialization.BinaryDecoder
import java.io.IOException

/**
 * The server configuration (config.json) the app runs with. Until the file is loaded the
 * defaults of [ConfigSetting] apply; [load] reads the cached copy or a newer one from the server.
 */
object ConfigSettingStore : ConfigFile.Listener {
    private val updates = BehaviorSubject.createDefault(ConfigSetting())

    @get:JvmName("configValue")
    val config: ConfigSetting
        get() = updates.value ?: ConfigSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = config

    @JvmStatic
    fun getSettings(): ConfigSetting = config

    @JvmStatic
    fun getInstance(): ConfigSetting = config

    @JvmStatic
    fun currentConfig(): ConfigSetting = config

    /** The configuration now and each time a new one is loaded. */
    @JvmStatic
    fun observe(): Observable<ConfigSetting> = updates.hide()

    /** Loads config.json (cached copy, or the server's when the copy is old) and applies it. */
    @JvmStatic
    fun load() {
        ConfigFile.load(StaticFileInfo.CONFIG.filename, this)
    }

    @Throws(IOException::class)
    override fun onData(fileName: String, data: ByteArray, fromNetwork: Boolean) {
        val setting = BinaryDecoder.decode(data, ConfigSetting::class.java)
            ?: throw IOException("Bad data in $fileName")
        updates.onNext(setting)
    }
}

/** The same configuration under the name other classes use. */
object ConfigHolder {
    @get:JvmName("configValue")
    val config: ConfigSetting
        get() = ConfigSettingStore.config

    @get:JvmName("instanceValue")
    val instance: ConfigSetting
        get() = ConfigSettingStore.config

    @JvmStatic
    fun getConfig(): ConfigSetting = ConfigSettingStore.config

    @JvmStatic
    fun get(): ConfigSetting = ConfigSettingStore.config

    @JvmStatic
    fun getInstance(): ConfigSetting = ConfigSettingStore.config
}
