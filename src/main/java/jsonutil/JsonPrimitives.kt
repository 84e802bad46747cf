package jsonutil

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** The number a JSON primitive holds (a whole number or not), or null when it holds none. */
val JsonPrimitive.numberOrNull: Number?
    get() = if (isString) null else (longOrNull ?: doubleOrNull)
