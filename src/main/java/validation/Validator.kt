package validation

/**
 * One rule an FLEditText's text must follow. isValid says whether [text] follows it; when it does
 * not, [errorMessage] (which isValid may update) is shown on the field.
 */
abstract class Validator(var errorMessage: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}
