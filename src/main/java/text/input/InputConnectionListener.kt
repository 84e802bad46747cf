/*
 * Declares the callbacks an implementer receives: raw key events, editor info updates, six boolean
 * flags, IME action codes and completion candidates.
 */
package text.input

import android.view.KeyEvent
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.EditorInfo

interface InputConnectionListener {
    fun sendKeyEvent(event: KeyEvent)
    fun updateEditorInfo(outInfo: EditorInfo)
    fun updateFlags(flags: Boolean, manualType: Boolean, multiline: Boolean, manualLang: Boolean, restrictToLatin: Boolean, manualDictionary: Boolean)
    fun onImeAction(imeAction: Int)
    fun updateCandidates(candidates: List<CompletionInfo>)
}
