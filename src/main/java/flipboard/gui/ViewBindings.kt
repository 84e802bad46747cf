/*
 * Provides property delegates for Android UI classes. The first group wraps resource reads in
 * Kotlin's `lazy`, so integers, pixel sizes and strings are read from a `Context`, `View`,
 * `Resources` or `ViewHolder` on first access and then kept. The `find*` helpers pair a
 * receiver-specific finder lambda with `bindRequiredView` or `bindRequiredViews`. Those two build
 * a `LazyValue` whose lambda runs the finder on the property's owner and casts the result to `V`.
 * Because every lookup waits for the first read, the owner's layout must be inflated or set before
 * the property is touched.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ui.resolveResourceInt

/**
 * The stdlib `lazy` is synchronized and runs its block once, so the `Context` must still be usable
 * when `.value` is first read.
 */
fun Context.lazyResourceInt(resourceId: Int) = lazy {
    this.resolveResourceInt(resourceId)
}

/**
 * The view's context is taken at first read, not when the delegate is created.
 */
fun View.lazyResourceIntFromView(id: Int) = lazy {
    context.resolveResourceInt(id)
}

/**
 * The value comes through the holder's `itemView`, so it follows that view's context.
 */
fun RecyclerView.ViewHolder.lazyResourceIntFromViewHolder(id: Int) = lazy {
    itemView.context.resolveResourceInt(id)
}

/**
 * `getDimensionPixelSize` gives the dimension as a whole number of pixels.
 */
fun Context.lazyDimensionPixelSize(resourceId: Int) = lazy {
    this.resources.getDimensionPixelSize(resourceId)
}

fun Resources.lazyDimensionPixelSizeFromResources(resourceId: Int) = lazy {
    this.getDimensionPixelSize(resourceId)
}

fun View.lazyDimensionPixelSizeFromView(id: Int) = lazy {
    resources.getDimensionPixelSize(id)
}

fun RecyclerView.ViewHolder.lazyDimensionPixelSizeFromViewHolder(id: Int) = lazy {
    itemView.resources.getDimensionPixelSize(id)
}

fun Context.lazyInteger(resourceId: Int) = lazy {
    this.resources.getInteger(resourceId)
}

fun Context.lazyString(resourceId: Int) = lazy {
    this.getString(resourceId)
}

fun View.lazyStringFromView(id: Int) = lazy {
    resources.getString(id)
}

fun RecyclerView.ViewHolder.lazyStringFromViewHolder(id: Int) = lazy {
    itemView.resources.getString(id)
}

/**
 * Each binding calls a finder that searches from a fixed root: the activity's window, a view's
 * subtree or a holder's `itemView`.
 */
fun <V : View> Activity.findActivityView(id: Int): ReadOnlyProperty<Activity, V> = bindRequiredView<Activity, V>(id, activityViewFinder())
fun <V : View> View.findViewView(id: Int): ReadOnlyProperty<View, V> = bindRequiredView<View, V>(id, viewViewFinder())
fun <V : View> RecyclerView.ViewHolder.findViewHolderView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = bindRequiredView<RecyclerView.ViewHolder, V>(id, viewHolderViewFinder())
fun <V : View> RecyclerView.ViewHolder.findViewHolderViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = bindRequiredViews<RecyclerView.ViewHolder, V>(ids, viewHolderViewFinder())

/**
 * The lambda uses its own receiver, which is the `thisRef` passed at read time, not the instance
 * this function was called on.
 */
private fun Activity.activityViewFinder(): Activity.(Int) -> View? = { findViewById(it) }

private fun View.viewViewFinder(): View.(Int) -> View? = { findViewById(it) }

/**
 * Searches only within `itemView`.
 */
private fun RecyclerView.ViewHolder.viewHolderViewFinder(): RecyclerView.ViewHolder.(Int) -> View? = { itemView.findViewById(it) }

// Lazily looks up a view that must exist; a missing id fails on first access.
@Suppress("UNCHECKED_CAST")
private fun <T, V : View> bindRequiredView(id: Int, finder: T.(Int) -> View?): LazyValue<T, V> {
    // The cast is unchecked, so a view of another class is not caught by this lambda.
    return LazyValue { thisRef: T, desc: KProperty<*> -> (thisRef.finder(id) ?: throwViewNotFound(id, desc)) as V }
}

@Suppress("UNCHECKED_CAST")
private fun <T, V : View> bindRequiredViews(ids: IntArray, finder: T.(Int) -> View?): LazyValue<T, List<V>> {
    // The ids are resolved in order, and the first missing id throws, so a partial list is never
    // returned. An empty `ids` gives an empty list.
    return LazyValue { thisRef: T, desc: KProperty<*> ->
        ArrayList<V>(ids.size).apply {
            ids.forEach { id ->
                add((thisRef.finder(id) ?: throwViewNotFound(id, desc)) as V)
            }
        }
    }
}

/**
 * The return type `Nothing` lets this sit on the right of `?:`. Id 42 on a property named `title`
 * gives "View ID 42 for 'title' not found."
 */
private fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${desc.name}' not found.")

/**
 * The same bindings for callers that name the owner as the first argument (`ViewBindings.bindView(this, R.id.x)`).
 * Each returns a delegate usable from any class, since the owner is taken here and not from `thisRef`.
 */
object ViewBindings {
    fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> = view.bindView(id)

    fun <V : View> bindView(activity: Activity, id: Int): ReadOnlyProperty<Any?, V> = activity.bindView(id)

    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = holder.bindView(id)

    fun <V : View> bindHolderView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = holder.bindView(id)

    fun <V : View> bindViews(holder: RecyclerView.ViewHolder, vararg ids: Int): ReadOnlyProperty<Any?, List<V>> =
        ownerViews(ids) { holder.itemView.findViewById(it) }

    fun <V : View> bindViews(view: View, vararg ids: Int): ReadOnlyProperty<Any?, List<V>> = ownerViews(ids) { view.findViewById(it) }

    fun <V : View> findViewView(view: View, id: Int): ReadOnlyProperty<Any?, V> = view.bindView(id)

    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> = view.bindDimen(id)

    fun dimen(resources: Resources, id: Int): Lazy<Int> = resources.lazyDimensionPixelSizeFromResources(id)

    fun dimenProperty(context: Context, id: Int): Lazy<Int> = context.lazyDimensionPixelSize(id)

    fun lazyDimensionPixelSizeFromView(view: View, id: Int): Lazy<Int> = view.lazyDimensionPixelSizeFromView(id)

    fun lazyString(context: Context, id: Int): Lazy<String> = context.lazyString(id)
}
