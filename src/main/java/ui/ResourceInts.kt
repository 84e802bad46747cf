package ui

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * The int value of resource [resourceId], read by its type: a color as its ARGB value, a dimension
 * in whole pixels, an integer or a boolean (1/0) as is, anything else as its resource id.
 */
fun Context.resolveResourceInt(resourceId: Int): Int = when (resources.getResourceTypeName(resourceId)) {
    "color" -> ContextCompat.getColor(this, resourceId)
    "dimen" -> resources.getDimensionPixelSize(resourceId)
    "integer" -> resources.getInteger(resourceId)
    "bool" -> if (resources.getBoolean(resourceId)) 1 else 0
    else -> resourceId
}
