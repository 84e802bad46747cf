package ats.helper

import android.content.Context
import com.selmemex.ats.model.LRAtsConfiguration
import storage.ConfigurationStorage

/*
 * The state of AtsManagerHelper that the SDK's job runners outside it read.
 */

internal val context: Context?
    get() = AtsManagerHelper.appContext

internal val configuration: LRAtsConfiguration?
    get() = AtsManagerHelper.configuration

internal val configurationService: ConfigurationProvider?
    get() = AtsManagerHelper.configurationService

internal val deviceStorage: ConfigurationStorage?
    get() = AtsManagerHelper.deviceStorage
