/*
 * Builds a plain ListView and loads the logger's entries once, on an IO thread, when the view is
 * created. On the main thread it turns each entry into a two-line row and wires taps to a detail
 * dialog. The load is held in [loading] and disposed with the view, so results never reach a
 * destroyed view.
 */
package requestlog

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.BaseFragment
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import serialization.BinaryDecoder

/**
 * The app's recent network requests as the RequestLogger wrote them (GenericFragmentActivity type 3,
 * opened from the internal tools): newest first, one row per request; tapping a row shows the
 * request and the response it logged.
 */
class RequestLogFragment : BaseFragment() {

    private lateinit var listView: ListView
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        listView = ListView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return listView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a request logger nothing is loaded, and the list stays empty.
        val logger = FlipboardManager.instance.requestLogger ?: return
        // A failed load is only logged, and the list stays empty.
        loading = Observable.fromCallable { logger.loadEntries() }
            .subscribeOnIoThread()
            .observeOnMainThread()
            .subscribe({ entries -> showEntries(entries) }, { e -> Log.w("RequestLogFragment", "Could not load request log entries", e) })
    }

    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }

    private fun showEntries(entries: List<RequestLogEntry>) {
        // Guards against results that arrive while the fragment is detached, since requireContext
        // would throw.
        if (!isAdded) return
        // As an example, an entry with no method, status 200, 120 ms and 2048 bytes reads "GET 200
        // <url>" over "<date and time> · 120 ms · 2048 bytes".
        val rows = entries.map { entry ->
            val started = DateUtils.formatDateTime(requireContext(), entry.startTimeUTC,
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
            "${entry.httpMethod ?: "GET"} ${entry.statusCode} ${entry.url}\n$started · ${entry.timeTakenMillis} ms · ${entry.responseSizeBytes} bytes"
        }
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        // Rows were mapped in the order of [entries], so the clicked position indexes that list
        // directly.
        listView.setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(entry.url)
                .setMessage("job: ${entry.flJobId}\nrequest body: ${entry.postBodySizeBytes} bytes\n\n${BinaryDecoder.encode(entry.response)}")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
