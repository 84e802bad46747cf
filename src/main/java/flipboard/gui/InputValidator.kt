/*
 * Pairs a check on an input string with the error message to show when it fails.
 */
package flipboard.gui

class InputValidator(val errorMessage: String, private val validatorCheck: (input: String) -> Boolean) {
    fun isValid(input: String) = validatorCheck(input)
}
