/*
 * Input format checks: a regex test for email addresses and a test that a phone string holds any
 * digit.
 */
package app.util3

import java.util.regex.Pattern

class Validators {

    /**
     * Check email format.
     */
    fun isValidEmail(email: String): Boolean {
        // Case-insensitive: at most 320 characters overall and no two dots in a row. A local part
        // of 1 to 64 allowed characters comes before the @, and the domain must end in two or more
        // letters or an xn-- label.
        val pattern = Pattern.compile("^(?=.{1,320}\$)(?!.*\\.\\.)[a-z0-9.!#\$%&'*+\\/=?^_`\\{|\\}~-]{1,64}@[a-z0-9-][a-z0-9.-]*(?:[a-z]{2,}|xn--[a-z0-9]+)\$", Pattern.CASE_INSENSITIVE)
        return pattern.matcher(email).matches()
    }

    /**
     * Check phone number format.
     */
    fun hasPhoneNumber(phoneNumber: String): Boolean {
        val numbers = Pattern.compile("[^0-9]").matcher(phoneNumber).replaceAll("")
        // The lookahead keeps one zero, so 000 becomes 0 and still counts. Only input with no
        // digit at all, such as abc, gives false.
        val numbersDropLeadingZeros = Pattern.compile("^0+(?!$)").matcher(numbers).replaceAll("")
        return numbersDropLeadingZeros.isNotEmpty()
    }
}
