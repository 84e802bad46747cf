/*
 * Full-screen activity that hosts a SearchView2 for an optional starting term passed in the
 * search_term extra; start builds that intent and launches it.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.search.ui.SearchView2
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {
    override fun getScreenName(): String {
        return "search"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        touchEnabled = false
        // The extra may be absent, in which case a null term is passed on to the search view.
        val searchTerm = intent.getStringExtra("search_term")
        setContentView(SearchView2(this, searchTerm, false, null).rootView)
    }

    companion object {

        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            // Only an Activity can override its transition, so the switch is made without
            // animation only in that case.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
