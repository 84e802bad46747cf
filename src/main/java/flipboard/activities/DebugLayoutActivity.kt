/*
 * Shows layout templates from SectionTemplateAdapter, which both supplies the items and handles
 * item clicks. Tablets get a two-column grid in place of the list.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.core.R
import flipboard.service.FlipboardManager

class DebugLayoutActivity : FlipboardActivity() {

    override fun getScreenName(): String {
        return "debug_layout"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // This first content view is replaced at the end by the separately inflated root built
        // below.
        setContentView(R.layout.settings_screen)
        val root = View.inflate(this, R.layout.settings_screen, null) as ViewGroup
        val sectionTemplateAdapter = SectionTemplateAdapter(this)
        if (FlipboardManager.instance.isTablet) {
            // On tablets the list is removed and a grid is appended to the same root, with the
            // adapter reused as its click listener.
            root.removeView(root.findViewById(R.id.settings_listview))
            val gridView = GridView(this)
            gridView.adapter = sectionTemplateAdapter
            gridView.numColumns = 2
            gridView.onItemClickListener = sectionTemplateAdapter
            root.addView(gridView)
        } else {
            val listView = root.findViewById<ListView>(R.id.settings_listview)
            listView.adapter = sectionTemplateAdapter
            listView.onItemClickListener = sectionTemplateAdapter
        }
        toolbar2.title = "Layout templates"
        setContentView(root)
    }
}
