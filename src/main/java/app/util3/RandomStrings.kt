package app.util3

class RandomStrings {

    /**
     * Builds a random string of the given length from letters, digits, '_' and '-'.
     */
    fun generateRandomString(envelopeLength: Int) : String {
        val alphabet = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '_' + '-'
        return (1..envelopeLength)
            .map { alphabet.random() }
            .joinToString("")
    }
}
