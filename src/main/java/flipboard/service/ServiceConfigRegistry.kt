/*
 * Keeps maps of allowed service configs read from "services.json", one keyed by service id and one
 * by content domain URL. On first access, init parses whatever the file already holds, subscribes
 * so each later file update is reparsed, then asks the file to load. Each parse builds new maps
 * and replaces both references instead of mutating maps already handed out. Before any successful
 * parse both getters return empty maps.
 */
package flipboard.service

import app.util.VersionUtils
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import serialization.BinaryDecoder
import io.reactivex.rxjava3.functions.Consumer

object ServiceConfigRegistry {

    private var loadedServicesById: Map<String, ConfigService>? = null
    private var loadedServicesByDomain: Map<String, ConfigService>? = null

    /**
     * Services with these ids are dropped whatever their version settings.
     */
    private val excludedServiceIds = listOf("apple", "facebook", "googleplus")

    init {
        val pageBox = ConfigFile.forName("services.json")
        parseServices(pageBox)

        // The subscription is never disposed, so updates are parsed for as long as the process
        // runs.
        pageBox.observers.doOnNext(ServicesFileHandler).subscribe()
        pageBox.load()
    }

    private object ServicesFileHandler : Consumer<ConfigFile> {
        fun handleServicesFile(remoteFileCache: ConfigFile) {
            ServiceConfigRegistry.parseServices(remoteFileCache)
        }

        override fun accept(configFile: ConfigFile) {
            handleServicesFile(configFile)
        }

    }

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = loadedServicesByDomain ?: emptyMap()

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = loadedServicesById ?: emptyMap()

    @JvmStatic
    fun isServiceAllowed(configService: ConfigService): Boolean {
        // Exclusion is checked first; a service with no minAndroidVersion is allowed.
        val minAndroidVersion = configService.minAndroidVersion

        if (excludedServiceIds.contains(configService.id)) {
            return false
        } else if (minAndroidVersion != null) {
            // The fixed version string and the service's minimum go to VersionUtils.isAtLeast,
            // whose result decides.
            return VersionUtils.isAtLeast("4.3.25", minAndroidVersion)
        }

        return true
    }

    /**
     * Missing bytes or a failed parse keep the previous maps. A duplicate id or domain is
     * overwritten by the later service, and LinkedHashMap keeps first-insertion order.
     */
    private fun parseServices(pageBox: ConfigFile) {
        val bytes = pageBox.readBytes()
        if (bytes != null) {
            val configServices = BinaryDecoder.parse(bytes, ConfigServices::class.java)
            if (configServices != null) {
                val servicesById = LinkedHashMap<String, ConfigService>()
                val servicesByDomain = LinkedHashMap<String, ConfigService>()
                for (configService in configServices.services) {
                    if (isServiceAllowed(configService)) {
                        servicesById[configService.id] = configService
                        if (configService.contentDomainURLs != null) {
                            for (url in configService.contentDomainURLs) {
                                servicesByDomain[url] = configService
                            }
                        }
                    }
                }
                loadedServicesById = servicesById
                loadedServicesByDomain = servicesByDomain
            }
        }
    }
}
