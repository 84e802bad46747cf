/*
 * Declares an empty singleton object used as the receiver of the app() extension.
 */
package app.ext

object AppReceiver
