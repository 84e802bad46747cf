/*
 * Republishes the fragment's lifecycle callbacks as events on one subject, so other code can tie
 * work to this fragment through lifecycleObservable. Attach, create, view-created and start events
 * are sent after the super call. Stop, destroy-view, destroy and detach events are sent before it,
 * so subscribers react to teardown while the fragment is still in its earlier state. The fragment
 * also routes toolbar menu clicks to onOptionsItemSelected once its view exists, and it tags every
 * intent it starts.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import lifecycle.FragmentLifecycleEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import lifecycle.LifecycleProvider

open class BaseFragment : Fragment(), LifecycleProvider<FragmentLifecycleEvent> {
	/**
	 * A BehaviorSubject replays its latest event to each new subscriber, so a late subscriber
	 * learns the current lifecycle state at once.
	 */
	private val lifecycleSubject = BehaviorSubject.create<FragmentLifecycleEvent>()
	private var detached = false

    val hostActivity: FlipboardActivity?
        get() = flipboardActivity

    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    override fun lifecycleObservable(): Observable<FragmentLifecycleEvent> {
		// hide() hands out a plain Observable, so callers can subscribe but cannot push events
		// into the subject.
		return lifecycleSubject.hide()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		detached = false
		lifecycleSubject.onNext(FragmentLifecycleEvent.ATTACH)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE)
	}

	override fun onDestroy() {
		lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY)
		super.onDestroy()
	}

	override fun onDestroyView() {
		lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY_VIEW)
		super.onDestroyView()
	}

	override fun onDetach() {
		detached = true
		lifecycleSubject.onNext(FragmentLifecycleEvent.DETACH)
		super.onDetach()
	}

	override fun onStart() {
		super.onStart()
		lifecycleSubject.onNext(FragmentLifecycleEvent.START)
	}

	override fun onStop() {
		lifecycleSubject.onNext(FragmentLifecycleEvent.STOP)
		super.onStop()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE_VIEW)
		// Only fragments that declared an options menu are wired. The toolbar in the fragment's
		// own view wins, then the activity's toolbar2; if neither exists, no listener is added.
		if (hasOptionsMenu()) {
			(view.findViewById<FLToolbar>(R.id.toolbar) ?: flipboardActivity?.toolbar2)?.let { toolbar ->
				toolbar.addMenuItemClickListener { onOptionsItemSelected(it) }
			}
		}
	}

	override fun startActivity(intent: Intent) {
		// The extra is added only when absent, so a value the caller already set is left as it is.
		if (!intent.hasExtra("launched_by_flipboard_activity")) {
			intent.putExtra("launched_by_flipboard_activity", true)
		}
		super.startActivity(intent)
	}
}
