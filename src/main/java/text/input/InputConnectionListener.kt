package text.input

import android.view.KeyEvent

interface InputConnectionListener {
    fun sendKeyEvent(event: KeyEvent)
    fun updateEditorInfo(outInfo: TextEditorInfo)
    fun updateFlags(flags: Boolean, manualType: Boolean, multiline: Boolean, manualLang: Boolean, restrictToLatin: Boolean, manualDictionary: Boolean)
    fun onImeAction(imeAction: Int)
    fun updateCandidates(candidates: List<Suggestion>)
}
