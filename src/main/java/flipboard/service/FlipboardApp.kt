/*
 * Forwards every accessor to FlipboardManager.instance, so each one throws the same
 * IllegalStateException until the manager has been constructed.
 */
package flipboard.service

/** Another door to the one FlipboardManager, under the name that many callers use. */
class FlipboardApp private constructor() {
    companion object {
        /**
         * Copied once, when this companion is first loaded. Later writes to
         * FlipboardManager.isBoxerBuild are not seen here.
         */
        @JvmField
        val isBoxerBuild: Boolean = FlipboardManager.isBoxerBuild

        /**
         * The JvmName keeps this getter apart from the explicit getInstance().
         */
        @get:JvmName("instanceValue")
        @JvmStatic
        val instance: FlipboardManager
            get() = FlipboardManager.instance

        @JvmStatic
        fun getInstance(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun instance(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun get(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun app(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun appCap(): FlipboardManager = FlipboardManager.instance

        @JvmStatic
        fun getFlipboardManager(): FlipboardManager = FlipboardManager.instance
    }
}
