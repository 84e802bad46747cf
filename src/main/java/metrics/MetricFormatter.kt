package metrics

import flipboard.model.Metric
import java.util.Locale

/** The label shown under a metric's value: the server's display name, else a name made from its type. */
object MetricFormatter {
    fun formatLabel(metric: Metric): String = metric.displayName?.takeIf { it.isNotBlank() } ?: typeLabel(metric.type)

    /** "follower_count" -> "Follower count". */
    internal fun typeLabel(type: String): String =
        type.removeSuffix("Count").replace('_', ' ').trim().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
}
