package flipboard.service

/** Another door to the one FlipboardManager, under the name that some callers use. */
class AppManager private constructor() {
    companion object {
        @get:JvmName("instanceValue")
        @JvmStatic
        val instance: FlipboardManager
            get() = FlipboardManager.instance

        @JvmStatic
        fun getInstance(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun instance(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun current(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun get(): FlipboardManager = FlipboardManager.instance
    }
}
