package json

/** The JSON value codec of the user-data disk cache: the same codec as [JsonSerializer]. */
typealias JsonCacheSerializer = JsonSerializer
