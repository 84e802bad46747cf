/*
 * Shows a horizontal row of tappable metric cells, one per metric type, kept in a map keyed by
 * type that mirrors the child views. Callers add cells with addMetric or addMetrics, refresh their
 * texts with updateMetric or updateMetricValue, and remove them; the map must change with every
 * addView or removeView so lookups by type stay valid. A cell tap checks selectableMetric, moves
 * the selection through setSelectedMetric, which recolors every cell through its overridden
 * setSelected, and then reports the type to onMetricClickListener.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import flipboard.core.R
import flipboard.model.Metric
import metrics.CountFormatter
import metrics.MetricFormatter
import app.util2.AndroidUtils

/**
 * `MetricBar` is a simple component that displays a row of metrics, with an optional selected state change. It is up
 * to users to provide the instances of `Metric` to put inside this bar.
 */
class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Maps each metric type to its cell; keys are unique, so each type appears at most once in the
     * bar.
     */
    private val metricViews = mutableMapOf<String, MetricItemView>()

    /**
     * Called on every cell tap, whether or not the type is selectable, after any selection change.
     */
    var onMetricClickListener: ((type: String) -> Unit)? = null
    /**
     * Decides which types may become selected; the default rejects all, so selection stays off
     * until addMetrics or a caller replaces it.
     */
    var selectableMetric: (type: String?) -> Boolean = { false }

    var selectedTextColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
    var unselectedTextColor = AndroidUtils.resolveThemeColor(context, R.attr.textTertiary)
    private var selectedMetric: String? = null

    init {
        orientation = HORIZONTAL
    }

    @JvmOverloads
    fun addMetric(metric: Metric, addAtStart: Boolean = false): View? {
        // A type already present returns null and leaves the existing cell and its texts
        // untouched; updateMetric is the way to change them.
        if (metric.type in metricViews) {
            // Prevent duplications
            return null
        }

        val view = MetricItemView(context)
        // Binding the type first wires the click handler and sets the initial selected look from
        // the current selectedMetric, before the texts are filled.
        view.bindType(metric.type)
        view.bindTexts(MetricFormatter.formatLabel(metric), metric.value)
        if (addAtStart) {
            addView(view, 0)
        } else {
            addView(view)
        }
        metricViews[metric.type] = view
        return view
    }

    fun removeMetric(metricType: String) {
        if (metricType in metricViews) {
            // Both the view and the map entry are removed, so the type can be added again later.
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    fun removeAllMetrics() {
        removeAllViews()
        metricViews.clear()
    }

    /**
     * @param isSelectableMetric, a function telling which metrics should be considered selectable.
     *
     * Ex: `isSelectableMetric = { it in listOf("comments", "flips") }`
     */
    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (metric: String?) -> Boolean) {
        // The predicate is replaced even when the list is empty, and it also governs cells added
        // earlier, since cells read selectableMetric at tap time.
        this.selectableMetric = isSelectableMetric
        metrics.forEach {
            addMetric(it)
        }
    }

    fun updateMetric(metric: Metric, hiddenWhenEmpty: Boolean = false) {
        metricViews[metric.type]?.let {
            it.bindTexts(MetricFormatter.formatLabel(metric), metric.value)
            // With hiddenWhenEmpty, a raw count of 0 or less hides the cell; e.g. raw 0 hides it
            // and raw 3 shows it. Without the flag, the cell is always made visible.
            it.isVisible = !hiddenWhenEmpty || metric.raw > 0
        }
    }

    fun updateMetricValue(metricType: String, value: Int, hiddenWhenEmpty: Boolean = false) {
        metricViews[metricType]?.let {
            // The label comes from the type and count, and the value text is the plain count, e.g.
            // 1200 shows as "1200".
            it.bindTexts(CountFormatter.formatLabel(metricType, value), value.toString())
            it.isVisible = !hiddenWhenEmpty || value > 0
        }
    }

    fun getSelectedMetric(): String? {
        return selectedMetric
    }

    fun setSelectedMetric(type: String?) {
        // A type the predicate rejects, including null unless the predicate accepts null, is
        // ignored, which leaves the previous selection and colors in place.
        if (selectableMetric(type)) {
            selectedMetric = type
            metricViews.entries.forEach {
                // Only the matching cell is marked selected and all others are cleared; a type
                // with no cell clears every cell.
                it.value.isSelected = type == it.key
            }
        }
    }

    /**
     * An inner class, so cells can read the bar's predicate, listener, colors and selection
     * directly.
     */
    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(R.id.metric_name)
        private val valueTextView: TextView by bindView(R.id.metric_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun bindTexts(label: String?, value: String?) {
            nameTextView.text = label
            valueTextView.text = value
        }

        fun bindType(type: String) {
            setOnClickListener {
                if (selectableMetric(type)) {
                    setSelectedMetric(type)
                    isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            // Reflects the selection only at bind time; later changes arrive through
            // setSelectedMetric.
            isSelected = type == getSelectedMetric()
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            // Colors are read on each call, so changing selectedTextColor or unselectedTextColor
            // only affects cells restyled afterwards.
            val color = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(color)
            valueTextView.setTextColor(color)
        }
    }
}
