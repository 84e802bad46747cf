package toolbox

/** Hears the changes a [util.ContentModel] announces: who changed, what kind of change, and a detail. */
fun interface Observer<T, M, O> {
    fun onChanged(sender: T, what: M, arg: O?)
}
