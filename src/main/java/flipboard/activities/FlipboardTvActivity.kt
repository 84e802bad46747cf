package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tv.TvPresenter

class FlipboardTvActivity : FlipboardActivity() {

    private lateinit var flipboardTvPresenter: TvPresenter

    override fun getScreenName(): String {
        return "flipboard_tv_home"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        touchEnabled = false
        flipboardTvPresenter = TvPresenter(this, true)
        setContentView(flipboardTvPresenter.view)
    }

    override fun onPause() {
        flipboardTvPresenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.resume(null, null)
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
