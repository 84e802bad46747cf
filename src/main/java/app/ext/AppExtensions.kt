/*
 * Adds an app() extension on AppReceiver that delegates to f_2.l() and returns its result.
 */
package app.ext

import app.ext.f_2

fun AppReceiver.app(): f_2 {
    return f_2.l()
}
