package errors

/** A stored or received value could not be turned into (or made from) its model. */
class ConversionException(message: String, cause: Throwable? = null) : Exception(message, cause)
