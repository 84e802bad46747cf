/*
 * Screen and layout facts describing the device, implemented by DisplayRepository.
 */
package app.info

interface DisplayInfo {

    fun getScreenSize(): String

    fun getFlippingMode(): String

    fun getRepositoryKey(): String

}
