/*
 * The two press states read and written by the scaleDownOnPress modifier.
 */
package fenralia

enum class PressState {
    Pressed,
    Idle
}
