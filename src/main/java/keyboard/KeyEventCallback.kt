/*
 * Records whether the framework handled a key event; each answer overwrites the last.
 */
package keyboard

/** Keeps the framework's answer to a key event: null until it has answered. */
class KeyEventCallback {
    var handled: Boolean? = null

    fun onKeyEventHandled(handled: Boolean) {
        this.handled = handled
    }
}
