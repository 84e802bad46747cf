package flipboard.service

/** The server configuration, under the name some callers use. */
typealias AppConfig = ConfigHolder
