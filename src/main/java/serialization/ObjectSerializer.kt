package serialization

/** The JSON value codec of the notification cache: the same codec as [json.JsonSerializer]. */
typealias ObjectSerializer = json.JsonSerializer
