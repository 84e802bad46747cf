package textinput

/** Told the whole text of an input each time it changes. */
fun interface TextChangeListener {
    fun onTextChanged(text: CharSequence)
}
