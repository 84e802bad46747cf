/*
 * Hosts the TV home screen as a single TvHomeView with touch disabled, telling the view it is
 * selected on each resume and closed on each pause.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.home.rows.TvHomeView

class FlipboardTvActivity : FlipboardActivity() {

    private lateinit var flipboardTvPresenter: TvHomeView

    override fun getScreenName(): String {
        return "flipboard_tv_home"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        touchEnabled = false
        // Created before setContentView because the activity's whole content is this view.
        flipboardTvPresenter = TvHomeView(this, true)
        setContentView(flipboardTvPresenter.getView())
    }

    override fun onPause() {
        flipboardTvPresenter.onClose()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Passes this activity's screen name, "flipboard_tv_home", with an empty second argument.
        flipboardTvPresenter.onSelect(screenName, "")
    }

    companion object {
        /**
         * Creates an intent and launches the [FlipboardTvActivity].
         */
        @JvmStatic
        fun launch(context: Context) {
            val i = Intent(context, FlipboardTvActivity::class.java)
            context.startActivity(i)
        }
    }
}
