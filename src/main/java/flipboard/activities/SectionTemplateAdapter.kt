/*
 * Lists every section page template for inspection, and opens a text dump of a template when its
 * row is tapped. Each row shows the name and description, then a note if the template is not among
 * those fitting the content container, then one preview, or two on tablets. The fit set is
 * computed lazily from the container's size in dp and is reused for every row. onItemClick passes
 * the template name to TemplateFragment through a "template_name" argument, and the fragment looks
 * the template up again by that name.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import app.util.StringUtils

class SectionTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {

    class TemplateFragment : BaseFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
            // The key must match the one written in onItemClick.
            val template = SectionPageTemplates.find(requireArguments().getString("template_name"))
            val textView = FLStaticTextView(inflater.context)
            textView.setBackgroundResource(R.color.background_light)
            textView.text = StringUtils.stringify(template)
            return textView
        }
    }

    private val templates: List<SectionPageTemplate> = SectionPageTemplates.allTemplates
    private val itemSpace: Int = activity.resources.getDimensionPixelSize(R.dimen.item_space)
    /**
     * Computed once on first access, which happens in getView, and kept afterwards, so later
     * container size changes are not reflected. Pixels are divided by density: a 1080 px wide
     * container at density 3.0 gives 360.
     */
    private val availableTemplates by lazy {
        SectionPageTemplates.templatesForSize(
                (activity.contentContainer.width / activity.resources.displayMetrics.density).toInt(),
                (activity.contentContainer.height / activity.resources.displayMetrics.density).toInt())
    }

    override fun getItem(position: Int) = templates[position]

    override fun getCount() = templates.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(
                layout.resources.getDimensionPixelSize(R.dimen.item_space_extra),
                layout.resources.getDimensionPixelSize(R.dimen.item_space_extra),
                layout.resources.getDimensionPixelSize(R.dimen.item_space_extra),
                layout.resources.getDimensionPixelSize(R.dimen.item_space_extra))
        FLStaticTextView(activity).apply {
            text = "Name: ${template.name}"
            layout.addView(this)
        }
        FLStaticTextView(activity).apply {
            text = "Description: ${template.description}"
            layout.addView(this)
        }
        // Membership in the fit set decides this note and the last argument passed to each
        // preview.
        if (!availableTemplates.contains(template)) {
            FLStaticTextView(activity).apply {
                text = "Unavailable for pagination on this device"
                layout.addView(this)
            }
        }
        val previews = LinearLayout(activity)
        previews.orientation = LinearLayout.HORIZONTAL
        previews.gravity = Gravity.CENTER_VERTICAL
        // With one preview, its weight fills the row. On tablets the second preview gets weight
        // 15, so the row splits 10:15, roughly 40% and 60% of the width left after the margin.
        var params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10f)
        previews.addView(SectionPageView(activity, template, true, availableTemplates.contains(template)), params)
        if (FlipboardManager.instance.isTablet) {
            params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15f)
            params.leftMargin = itemSpace
            previews.addView(SectionPageView(activity, template, false, availableTemplates.contains(template)), params)
        }
        layout.addView(previews)
        return layout
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val template = getItem(position)
        val fragment = TemplateFragment()
        fragment.arguments = Bundle().apply { putString("template_name", template.name) }
        // Added over the activity's content view and placed on the back stack, so back removes it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()
    }
}
