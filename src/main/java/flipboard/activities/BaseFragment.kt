package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import lifecycle.FragmentLifecycleEvent
import lp.a_2
import oo.l_2
import reactive.LifecycleProvider

open class BaseFragment : Fragment(), LifecycleProvider {
	private val lifecycleSubject = a_2.create<FragmentLifecycleEvent>()
	private var detached = false

    val hostActivity: FlipboardActivity?
        get() = flipboardActivity

    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    override fun lifecycleObservable(): l_2<FragmentLifecycleEvent> {
		return lifecycleSubject.hide()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		detached = false
		lifecycleSubject.e(FragmentLifecycleEvent.ATTACH)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		lifecycleSubject.e(FragmentLifecycleEvent.CREATE)
	}

	override fun onDestroy() {
		lifecycleSubject.e(FragmentLifecycleEvent.DESTROY)
		super.onDestroy()
	}

	override fun onDestroyView() {
		lifecycleSubject.e(FragmentLifecycleEvent.DESTROY_VIEW)
		super.onDestroyView()
	}

	override fun onDetach() {
		detached = true
		lifecycleSubject.e(FragmentLifecycleEvent.DETACH)
		super.onDetach()
	}

	override fun onStart() {
		super.onStart()
		lifecycleSubject.e(FragmentLifecycleEvent.START)
	}

	override fun onStop() {
		lifecycleSubject.e(FragmentLifecycleEvent.STOP)
		super.onStop()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		lifecycleSubject.e(FragmentLifecycleEvent.CREATE_VIEW)
		if (hasOptionsMenu()) {
			(view.findViewById<FLToolbar>(R.id.toolbar) ?: flipboardActivity?.toolbar2)?.let { toolbar ->
				toolbar.addMenuItemClickListener { onOptionsItemSelected(it) }
			}
		}
	}

	override fun startActivity(intent: Intent) {
		if (!intent.hasExtra("launched_by_flipboard_activity")) {
			intent.putExtra("launched_by_flipboard_activity", true)
		}
		super.startActivity(intent)
	}
}
