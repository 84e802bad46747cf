/*
 * Lets callers write PrivacyManager.createConsentManager(...) to get a BrandSafetyAware manager.
 */
package app.privacy2

import model.FranchiseInfo
import storage.DataStorage

fun PrivacyManager.PmIdResolver.createConsentManager(
    dataStorage: DataStorage,
    spConfig: FranchiseInfo
): PrivacyManager =
    BrandSafetyAware(dataStorage, spConfig)
