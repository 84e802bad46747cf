package text.input

import text.InputText

internal fun interface InputSessionFactory {
    /**
     * Creates new session for requested text and its initial state
     */
    fun createSession(text: InputText): TextInputSession

    companion object {
        /**
         * Default factory for [InputSessionFactory]
         */
        val factory: InputSessionFactory = InputSessionFactory { newSession(it) }

        private fun newSession(text: InputText): TextInputSession {
            return TextInputSession(text, TextInputStateFactory.create())
        }
    }
}
