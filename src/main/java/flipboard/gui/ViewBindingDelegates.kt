/*
 * `by bindView(R.id.x)` style delegates: the view is looked up once, on the first read of the
 * property, from the owner's view tree (a view's subtree, an activity's window, a dialog, a
 * fragment's view or a holder's itemView); a missing id fails then with the property's name.
 * bindDimen/bindColor/bindString/bindInteger read a resource once, on first read, through the
 * owner's context. The owner is captured when the delegate is made, so the delegates work from any
 * class (`by bindView(owner, R.id.x)` too).
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Delegate that computes its value on the first read and keeps it. */
private class OnceProperty<V>(private val compute: (KProperty<*>) -> V) : ReadOnlyProperty<Any?, V> {
    private var value: Any? = Unset

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        if (value === Unset) value = compute(property)
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    private object Unset
}

@Suppress("UNCHECKED_CAST")
private fun <V : View> ownerView(id: Int, find: (Int) -> View?): ReadOnlyProperty<Any?, V> =
    OnceProperty { property -> (find(id) ?: viewNotFound(id, property)) as V }

@Suppress("UNCHECKED_CAST")
internal fun <V : View> ownerViews(ids: IntArray, find: (Int) -> View?): ReadOnlyProperty<Any?, List<V>> =
    OnceProperty { property -> ids.map { id -> (find(id) ?: viewNotFound(id, property)) as V } }

private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${property.name}' not found.")

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<Any?, V> = ownerView(id) { findViewById(it) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Any?, V> = ownerView(id) { findViewById(it) }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Any?, V> = ownerView(id) { findViewById(it) }

fun <V : View> DialogFragment.bindView(id: Int): ReadOnlyProperty<Any?, V> =
    ownerView(id) { dialog?.findViewById<View>(it) ?: view?.findViewById(it) }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Any?, V> = ownerView(id) { requireView().findViewById(it) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<Any?, V> = ownerView(id) { itemView.findViewById(it) }

@JvmName("bindViewOf")
fun <V : View> bindView(owner: View, id: Int): ReadOnlyProperty<Any?, V> = owner.bindView(id)

@JvmName("bindViewOf")
fun <V : View> bindView(owner: Activity, id: Int): ReadOnlyProperty<Any?, V> = owner.bindView(id)

@JvmName("bindViewOf")
fun <V : View> bindView(owner: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = owner.bindView(id)

/** Same as [bindView] for an activity. */
fun <V : View> Activity.viewProperty(id: Int): ReadOnlyProperty<Any?, V> = bindView(id)

/** Same as [bindView] for an activity. */
fun <V : View> Activity.id(id: Int): ReadOnlyProperty<Any?, V> = bindView(id)

/** Same as [bindView]. */
fun <V : View> Activity.bind(id: Int): ReadOnlyProperty<Any?, V> = bindView(id)

/** Same as [bindView]. */
fun <V : View> View.bind(id: Int): ReadOnlyProperty<Any?, V> = bindView(id)

private fun <V> resource(context: () -> Context, read: Context.() -> V): ReadOnlyProperty<Any?, V> =
    OnceProperty { context().read() }

private fun dimenOf(id: Int): Context.() -> Int = { resources.getDimensionPixelSize(id) }
private fun colorOf(id: Int): Context.() -> Int = { ContextCompat.getColor(this, id) }
private fun stringOf(id: Int): Context.() -> String = { getString(id) }
private fun integerOf(id: Int): Context.() -> Int = { resources.getInteger(id) }

/** Dimension in whole pixels. */
fun View.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = resource({ context }, dimenOf(id))
fun Context.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = resource({ this }, dimenOf(id))
fun Dialog.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = resource({ context }, dimenOf(id))
fun Fragment.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = resource({ requireContext() }, dimenOf(id))
fun RecyclerView.ViewHolder.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = resource({ itemView.context }, dimenOf(id))

fun View.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = resource({ context }, colorOf(id))
fun Context.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = resource({ this }, colorOf(id))
fun Dialog.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = resource({ context }, colorOf(id))
fun Fragment.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = resource({ requireContext() }, colorOf(id))
fun RecyclerView.ViewHolder.bindColor(id: Int): ReadOnlyProperty<Any?, Int> = resource({ itemView.context }, colorOf(id))

fun View.bindString(id: Int): ReadOnlyProperty<Any?, String> = resource({ context }, stringOf(id))
fun Context.bindString(id: Int): ReadOnlyProperty<Any?, String> = resource({ this }, stringOf(id))
fun Dialog.bindString(id: Int): ReadOnlyProperty<Any?, String> = resource({ context }, stringOf(id))
fun Fragment.bindString(id: Int): ReadOnlyProperty<Any?, String> = resource({ requireContext() }, stringOf(id))
fun RecyclerView.ViewHolder.bindString(id: Int): ReadOnlyProperty<Any?, String> = resource({ itemView.context }, stringOf(id))

fun View.bindInteger(id: Int): ReadOnlyProperty<Any?, Int> = resource({ context }, integerOf(id))
fun Context.bindInteger(id: Int): ReadOnlyProperty<Any?, Int> = resource({ this }, integerOf(id))
fun Fragment.bindInteger(id: Int): ReadOnlyProperty<Any?, Int> = resource({ requireContext() }, integerOf(id))
fun RecyclerView.ViewHolder.bindInteger(id: Int): ReadOnlyProperty<Any?, Int> = resource({ itemView.context }, integerOf(id))
