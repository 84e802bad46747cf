package metrics

/** The label for a count of a metric type: singular for exactly one ("1 Follower"), plural otherwise. */
object CountFormatter {
    fun formatLabel(metricType: String, count: Int): String {
        val label = MetricFormatter.typeLabel(metricType)
        return when {
            count == 1 && label.endsWith("s") && !label.endsWith("ss") -> label.dropLast(1)
            count != 1 && !label.endsWith("s") -> label + "s"
            else -> label
        }
    }
}
