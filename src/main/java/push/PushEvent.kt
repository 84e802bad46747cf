/*
 * Sealed base for the token, message and user-switch relay events.
 */
package push

sealed class PushEvent
