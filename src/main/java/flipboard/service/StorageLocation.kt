package flipboard.service

/** A folder where the app keeps one kind of downloaded data (FlipboardManager.storageLocations). */
class StorageLocation(val directory: java.io.File)
