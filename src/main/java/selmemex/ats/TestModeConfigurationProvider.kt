/*
 * Passes its three dependencies straight to ConfigurationProvider and changes only
 * isNewConfigurationAvailable, so all other behaviour is inherited.
 */
package selmemex.ats

import ats.helper.ConfigurationProvider
import network.ApiClient
import preferences.ConsentStorage
import storage.ConfigurationStorage

/**
 * Configuration provider for test mode that never reports a new configuration as available.
 */
internal class TestModeConfigurationProvider(retrofitClient: ApiClient, configurationStorage: ConfigurationStorage?,
                                    sharedPrefs: ConsentStorage?) : ConfigurationProvider(retrofitClient, configurationStorage, sharedPrefs) {
    /**
     * Constant false, whatever the client, storage or stored preferences hold.
     */
    override suspend fun isNewConfigurationAvailable(): Boolean {
        return false
    }
}
