/*
 * Searches the metrics of all sidebar groups for the first one whose type matches. It wraps the
 * result, which may be null, in Optional2.
 */
package flipboard.service

import flipboard.model.Metric
import flipboard.model.SidebarGroup
import io.reactivex.rxjava3.functions.Function
import util.Optional2

internal class MetricTypeFinder(private val type: String) : Function<List<SidebarGroup>, Optional2<Metric>> {

    fun findMetric(groups: List<SidebarGroup>): Optional2<Metric> {
        // Groups with null metrics are skipped before flattening, and if no metric matches, find
        // yields null.
        return Optional2(groups.filter { it.metrics != null }.flatMap { it.metrics }.find { it?.type == type })
    }

    override fun apply(groups: List<SidebarGroup>): Optional2<Metric> {
        return findMetric(groups)
    }
}
