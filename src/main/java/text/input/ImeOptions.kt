/*
 * Holds the immutable keyboard settings for a text input session and gives them value semantics,
 * so two instances with equal fields compare equal, hash alike and print the same. Default is one
 * shared instance built from every constructor default.
 */
package text.input

import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PlatformImeOptions

internal class ImeOptions(
    val singleLine: Boolean = false,
    val capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    val autoCorrect: Boolean = true,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val imeAction: ImeAction = ImeAction.Default,
    val platformImeOptions: PlatformImeOptions? = null
) {
    /**
     * Compares all six properties; platformImeOptions counts as equal when both sides are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImeOptions) return false

        if (singleLine != other.singleLine) return false
        if (capitalization != other.capitalization) return false
        if (autoCorrect != other.autoCorrect) return false
        if (keyboardType != other.keyboardType) return false
        if (imeAction != other.imeAction) return false
        if (platformImeOptions != other.platformImeOptions) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the six field hashes with the usual multiply-by-31 scheme, in the same order
        // that equals checks them.
        var result = singleLine.hashCode()
        result = 31 * result + capitalization.hashCode()
        result = 31 * result + autoCorrect.hashCode()
        result = 31 * result + keyboardType.hashCode()
        result = 31 * result + imeAction.hashCode()
        // A null platformImeOptions hashes to 0 through Kotlin's nullable hashCode extension, so
        // no null check is needed.
        result = 31 * result + platformImeOptions.hashCode()
        return result
    }

    override fun toString(): String {
        return "ImeOptions(singleLine=$singleLine, capitalization=$capitalization, " +
                "autoCorrect=$autoCorrect, " +
                "keyboardType=$keyboardType, imeAction=$imeAction, " +
                "platformImeOptions=" +
                "$platformImeOptions)"
    }

    companion object {
        val Default: ImeOptions = ImeOptions()
    }
}
