/*
 * Builds the HTML page an ad runs in by adding a head block (viewport, style reset and the `mraid`
 * script) to the ad's markup. `wrap` either inserts that block right after the markup's own
 * `<head>` tag or puts the markup in a new document's body. The script keeps all MRAID state in
 * its own closure, so the ad can only read that state through `mraid`'s getters. Only the native
 * side's fire and set calls change it.
 */
package kn

import android.content.Context

/**
 * Wraps an ad's markup in a full page for MraidView: a viewport for the device, no margins, and a
 * small `mraid` object the ad script talks to. The native side (MraidView) pushes state, sizes and
 * events into it (`mraid.fireReadyEvent()` ...), and the ad's calls (open, expand, close,
 * useCustomClose, playVideo) go to the `FlipboardMRAIDBridge` interface the view adds. When the
 * page has loaded, the bridge is told through `onPageLoaded`.
 */
object HtmlWrapper {

    /**
     * Listeners are called from a copy of their list (`slice`), so a listener that removes itself
     * while the event is firing does not make the next one be skipped. A listener that throws is
     * ignored, so the others still run. `removeEventListener` without a listener drops every
     * listener of that event. Every bridge call checks `if (bridge)`, so the page still runs when
     * no interface was added. `getDefaultPosition` and `getMaxSize` return the current position
     * and the screen size. `setExpandProperties` merges keys and passes a given `useCustomClose`
     * on to the bridge.
     */
    private val MRAID_SCRIPT = """
        (function() {
          var bridge = window.FlipboardMRAIDBridge;
          var listeners = {};
          var state = "loading";
          var viewable = false;
          var placementType = "inline";
          var supported = {};
          var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
          var screenSize = { width: 0, height: 0 };
          var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
          function fire(event, args) {
            var list = listeners[event];
            if (!list) return;
            list.slice().forEach(function(listener) {
              try { listener.apply(null, args); } catch (e) { }
            });
          }
          var mraid = {
            LogLevelEnum: { DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4 },
            logLevel: 3,
            getVersion: function() { return "2.0"; },
            addEventListener: function(event, listener) {
              (listeners[event] = listeners[event] || []).push(listener);
            },
            removeEventListener: function(event, listener) {
              var list = listeners[event];
              if (!list) return;
              if (!listener) { delete listeners[event]; return; }
              var index = list.indexOf(listener);
              if (index >= 0) list.splice(index, 1);
            },
            getState: function() { return state; },
            isViewable: function() { return viewable; },
            getPlacementType: function() { return placementType; },
            supports: function(feature) { return supported[feature] === true; },
            getCurrentPosition: function() { return currentPosition; },
            getDefaultPosition: function() { return currentPosition; },
            getScreenSize: function() { return screenSize; },
            getMaxSize: function() { return screenSize; },
            getExpandProperties: function() { return expandProperties; },
            setExpandProperties: function(properties) {
              for (var key in properties) expandProperties[key] = properties[key];
              if (properties.useCustomClose !== undefined) mraid.useCustomClose(properties.useCustomClose);
            },
            open: function(url) { if (bridge) bridge.open(url); },
            expand: function() { if (bridge) bridge.expand(); },
            close: function() { if (bridge) bridge.close(); },
            useCustomClose: function(useCustomClose) {
              expandProperties.useCustomClose = !!useCustomClose;
              if (bridge) bridge.useCustomClose(!!useCustomClose);
            },
            playVideo: function(url) { if (bridge) bridge.playVideo(url); },
            fireReadyEvent: function() { fire("ready", []); },
            fireStateChangeEvent: function(newState) { state = newState; fire("stateChange", [newState]); },
            fireViewableChangeEvent: function(isViewable) { viewable = isViewable; fire("viewableChange", [isViewable]); },
            fireErrorEvent: function(message, action) { fire("error", [message, action]); },
            setSupports: function(feature, isSupported) { supported[feature] = isSupported; },
            setPlacementType: function(type) { placementType = type; },
            setCurrentPosition: function(x, y, width, height) {
              currentPosition = { x: x, y: y, width: width, height: height };
              fire("sizeChange", [width, height]);
            },
            setScreenSize: function(width, height) { screenSize = { width: width, height: height }; }
          };
          window.mraid = mraid;
          window.addEventListener("load", function() { if (bridge) bridge.onPageLoaded(); });
        })();
    """.trimIndent()

    /** The page for [adMarkup]; markup that already is a full page gets the script in its head. */
    @JvmStatic
    fun wrap(adMarkup: String, context: Context): String {
        // The script comes last in this block so it sits inside the head before any script of the
        // ad's. Scripts in the head run in order, so `window.mraid` already exists when the ad's
        // code reads it. The transparent background lets the view behind the page show through.
        val head = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
            "<style>html,body{margin:0;padding:0;background:transparent;}</style>" +
            "<script>$MRAID_SCRIPT</script>"
        // The search ignores case, so "<HEAD>" matches as well, and only the first occurrence is
        // used.
        val headIndex = adMarkup.indexOf("<head>", ignoreCase = true)
        return if (headIndex >= 0) {
            // For "<html><head><title>", headIndex is 6 and insertAt is 12, so the block lands
            // between "<head>" and "<title>".
            val insertAt = headIndex + "<head>".length
            adMarkup.substring(0, insertAt) + head + adMarkup.substring(insertAt)
        } else {
            "<!DOCTYPE html><html><head>$head</head><body>$adMarkup</body></html>"
        }
    }
}
