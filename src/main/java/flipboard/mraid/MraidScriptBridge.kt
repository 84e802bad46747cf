/*
 * Turns the state of the wrapped MraidView into script strings and hands each one, together with
 * that view's webView, to AgentInfoHolder.runScript. Every method reads the view's fields when it
 * is called, so the values it sends reflect the view at that moment. Only fireStateChangeIfChanged
 * writes back to the view: it updates previousState so that repeat calls stay quiet until state
 * changes again.
 */
package flipboard.mraid

import app.util.AgentInfoHolder

/**
 * Pushes the ad's MRAID state into its web view.
 */
class MraidScriptBridge internal constructor(internal val mraidView: MraidView) {
    fun fireReady() {
        // Sends a fixed call with no arguments, and reads nothing from the view except webView.
        AgentInfoHolder.runScript(mraidView.webView, "mraid.fireReadyEvent()")
    }

    /**
     * Check if state has changed and fire. returns true if event was fired.
     */
    fun fireStateChangeIfChanged(): Boolean {
        // After state changes, the first call sends the new value and returns true. A second call
        // before state moves again finds the two equal, sends nothing and returns false.
        if (mraidView.previousState != mraidView.state) {
            AgentInfoHolder.runScript(mraidView.webView, "mraid.fireStateChangeEvent(\"${mraidView.state.value}\")")
            // Recording the sent state here is what turns the next call into a no-op.
            mraidView.previousState = mraidView.state
            return true
        }
        return false
    }

    fun fireViewableChange(visible: Boolean) {
        AgentInfoHolder.runScript(mraidView.webView, "mraid.fireViewableChangeEvent($visible)")
    }

    /**
     * Reports currentRect to the ad as its current position.
     */
    fun setDefaultPosition() {
        // Each edge and size is passed through pxToDp with the view's context before being placed
        // in the script.
        val defaultX = AgentInfoHolder.pxToDp(mraidView.currentRect.left, mraidView.context)
        val defaultY = AgentInfoHolder.pxToDp(mraidView.currentRect.top, mraidView.context)
        val defaultWidth = AgentInfoHolder.pxToDp(mraidView.currentRect.width(), mraidView.context)
        val defaultHeight = AgentInfoHolder.pxToDp(mraidView.currentRect.height(), mraidView.context)

        AgentInfoHolder.runScript(mraidView.webView, "mraid.setCurrentPosition($defaultX, $defaultY, $defaultWidth, $defaultHeight)")
    }

    /**
     * Reports defaultRect to the ad as its current position.
     */
    fun setCurrentPosition() {
        val x = AgentInfoHolder.pxToDp(mraidView.defaultRect.left, mraidView.context)
        val y = AgentInfoHolder.pxToDp(mraidView.defaultRect.top, mraidView.context)
        val width = AgentInfoHolder.pxToDp(mraidView.defaultRect.width(), mraidView.context)
        val height = AgentInfoHolder.pxToDp(mraidView.defaultRect.height(), mraidView.context)

        AgentInfoHolder.runScript(
            mraidView.webView, "mraid.setCurrentPosition($x, $y, $width, $height)"
        )
    }

    fun setLogLevel() {
        AgentInfoHolder.runScript(mraidView.webView, "mraid.logLevel = mraid.LogLevelEnum.ERROR;")
    }

    fun setSupports() {
        // Makes one runScript call per entry, each flagged true, so an empty supportedFeatures
        // sends nothing.
        mraidView.supportedFeatures.forEach {
            AgentInfoHolder.runScript(mraidView.webView, "mraid.setSupports(\"${it.value}\", true);")
        }
    }

    fun setPlacementType() {
        // Always reports INLINE; the view's own fields are not consulted for this value.
        AgentInfoHolder.runScript(mraidView.webView, "mraid.setPlacementType(\"${MraidView.PlacementType.INLINE.value}\")")
    }

    fun setScreenSize() {
        // Both dimensions go through the same pxToDp conversion as the position methods.
        val width = AgentInfoHolder.pxToDp(mraidView.screenSize.width, mraidView.context)
        val height = AgentInfoHolder.pxToDp(mraidView.screenSize.height, mraidView.context)

        AgentInfoHolder.runScript(mraidView.webView, "mraid.setScreenSize($width, $height)")
    }
}
