package api.client

object RequestIdGenerator {
    private val alphabet: List<Char> = ('a'..'z') + ('0'..'9')

    /**
     * Generate a per-request ID: "a-" followed by eight random lowercase letters or digits.
     */
    @Synchronized
    fun generateId(): String {
        val builder = StringBuilder()
        builder.append("a-")
        repeat(8) { builder.append(alphabet.random()) }
        return builder.toString()
    }
}
