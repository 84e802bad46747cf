@file:JvmName("ViewLifecycle")

package lifecycle

import android.view.View
import io.reactivex.rxjava3.core.Observable
import rx.LifecycleUtil

/** Emits once when [view] is detached from its window: the end of the view's life, to bind streams to. */
fun viewLifecycle(view: View): Observable<Unit> = LifecycleUtil.bindTo(view)
