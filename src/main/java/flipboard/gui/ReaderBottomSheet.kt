/*
 * Shows a reader-mode rendering of a feed item inside a bottom sheet dialog that is held fully
 * expanded. The companion create packs the reader document, HTML, ids and flags into the fragment
 * arguments. onCreate reads them back and resolves the section and item through the current user.
 * onCreateDialog then inflates the layout, captures the sheet behavior and wires the toolbar and
 * web view from those fields. Every lifecycle callback also pushes its matching event into a
 * subject exposed by lifecycleEvents.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.core.os.BundleCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import lifecycle.FragmentLifecycleEvent as FragmentEvent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SheetOptions
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import lifecycle.LifecycleEventProvider

class ReaderBottomSheet : BottomSheetDialogFragment(), LifecycleEventProvider {
    /**
     * A BehaviorSubject replays the most recent event to each new subscriber, so late observers
     * still learn the current lifecycle stage.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    /**
     * Assigned in bindBehavior during onCreateDialog. onStart reads it, so the dialog must exist
     * before the fragment starts.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard = false
    private var partnerId: String? = null
    /**
     * Both this field and section are assigned only inside the arguments block of onCreate, so the
     * fragment must be built with arguments (see create) or the toolbar setup fails on access.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    override fun lifecycleEvents(): Observable<FragmentEvent> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)

        arguments?.let {
            // An absent key falls back to the current field value, which is false for this flag
            // and null for partnerId.
            launchedFromInsideFlipboard =
                it.getBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
            partnerId = it.getString("argument_partner_id", partnerId)
            readerDocument = BundleCompat.getParcelable(it, "reader_document", ReaderDocument::class.java)
            // A missing section id is turned into an empty string before the lookup.
            section = FlipboardManager.instance.currentUser.findSectionById(it.getString("argument_section_id").orEmpty())
            // If the id is absent or not found, a blank FeedItem is used, so the toolbar always
            // has an item to bind.
            item = section.findItemInAll(it.getString("argument_item_id")) ?: FeedItem()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast relies on BottomSheetDialogFragment producing a BottomSheetDialog, which is
        // also what exposes behavior.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        val view = View.inflate(context, R.layout.reader_view_bottomsheet, null)
        dialog.setContentView(view)
        // The behavior must be captured here for onStart. The toolbar and web view are set up
        // after setContentView because both look up views in the inflated layout.
        bindBehavior(dialog)
        setupToolbar(view)
        setupWebView(view)

        // Releasing the back key closes the hosting activity
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                activity?.finish()
                // Only the key-up event is consumed. The key-down event and all other keys return
                // false and pass on to default handling.
                true
            } else {
                false
            }
        }

        return dialog
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
        // The sheet is forced to full height on every start instead of opening at a peek height.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Do not let the user DRAG the panel
                    if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        // The half-expanded state is bounced back as well, so the sheet never
                        // settles below full height.
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            }
        )
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }

    private fun bindBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<FLToolbar>(R.id.toolbar)
        // The second flag is the inverse of launchedFromInsideFlipboard.
        toolbar.setHeaderOptions(true, !launchedFromInsideFlipboard, partnerId)
        toolbar.bindSocialActions(this.section, this.item, false, this.item, "detail", false)
        toolbar.menu.findItem(R.id.menu_reader_view_mode).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setEnabled(true)
            setIcon(R.drawable.ic_blnc_reader_filled)
        }
        // This runs after the reader-mode icon is replaced, so the new icon is tinted along with
        // the rest.
        toolbar.tintMenuIcons()

        toolbar.addMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_reader_view_mode -> {
                    // Tapping the reader-mode action again simply closes the sheet.
                    dialog?.dismiss()
                    true
                }

                R.id.menu_flip -> {
                    dialog?.dismiss()
                    // The cast requires the host activity to be a FlipboardActivity. The sheet is
                    // dismissed before the flip action is dispatched.
                    val args = SectionNavigationArgs(activity as FlipboardActivity, this.section, "detail")

                    SectionActionDispatcher.dispatchFlipAction(
                        args,
                        SectionItemRequest.FeedItemTarget(this.item, topicName = this.item.topicName)
                    )

                    true
                }

                R.id.menu_share_system -> {
                    dialog?.dismiss()
                    val args = SectionNavigationArgs(activity as FlipboardActivity, this.section, "detail")
                    // Builds the same navigation args as the flip case and dispatches an item
                    // share sheet for the current item.
                    SectionActionDispatcher.dispatchShare(args, SheetOptions.ItemSheetOptions(this.item))
                    true
                }

                else -> false
            }
        }
    }

    private fun setupWebView(view: View) {
        view.findViewById<WebView>(R.id.reader_view_preview).apply {
            // JavaScript is enabled for the loaded markup. The client receives the reader document
            // only when one was parceled into the arguments.
            webChromeClient = FLWebChromeClient()
            settings.javaScriptEnabled = true
            val readerWebViewClient = ReaderDocumentWebViewClient(view.context)
            webViewClient = readerWebViewClient
            readerDocument?.let { readerWebViewClient.readerDocument = it }

            arguments?.getString("reader_html")?.let {
                // The string stored under reader_html is loaded directly as HTML content with
                // empty base and history URLs. Without that argument, nothing is loaded.
                loadDataWithBaseURL("", it, "text/html", "UTF-8", "")
            }
        }
    }

    companion object {

        @JvmStatic
        fun create(readerDocument: ReaderDocument, readerHtmlFile: String, itemId: String,
                   sectionId: String, launchedFromInsideFlipboard: Boolean,
                   partnerId: String?): ReaderBottomSheet =
            ReaderBottomSheet().apply {
                arguments = Bundle().apply {
                    putParcelable("reader_document", readerDocument)
                    putString("reader_html", readerHtmlFile)
                    putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
                    putString("argument_partner_id", partnerId)
                    putString("argument_item_id", itemId)
                    putString("argument_section_id", sectionId)
                }
            }
    }
}
