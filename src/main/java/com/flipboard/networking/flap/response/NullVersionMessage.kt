/*
 * Lazy log message used when board conversion finds no version.
 */
package com.flipboard.networking.flap.response

internal object NullVersionMessage : () -> String {
    override fun invoke(): String {
        return "version is null"
    }
}
