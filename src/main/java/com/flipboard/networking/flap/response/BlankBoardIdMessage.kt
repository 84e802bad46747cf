/*
 * Lazy log message used when board conversion finds a blank ID.
 */
package com.flipboard.networking.flap.response

internal object BlankBoardIdMessage : () -> String {
    override fun invoke(): String {
        return "boardId is blank"
    }
}
