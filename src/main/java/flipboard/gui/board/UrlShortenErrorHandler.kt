/*
 * RxJava error consumer that shows a short URL-shortening error toast; the error itself is neither
 * inspected nor logged.
 */
package flipboard.gui.board

import flipboard.core.R
import io.reactivex.rxjava3.functions.Consumer
import app.util2.AndroidUtils

class UrlShortenErrorHandler(
    private val presenter: BoardCustomizePresenter
) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        showUrlShortenError(error)
    }

    fun showUrlShortenError(error: Throwable) {
        AndroidUtils.showShortToastRes(presenter.activity, R.string.compose_url_shorten_error)
    }
}
