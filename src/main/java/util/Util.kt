/*
 * Declares listener callbacks and a clamp to min..max.
 */
package util

/** Hands an event's value to its listener. */
interface ListenerEvent {
    fun dispatch(output: Any?)
}

interface ValueConsumer {
    fun accept(value: Any?)
}

object MediaUtils {
    /**
     * For example, 150 clamped to 0..99 gives 99.
     */
    fun constrainValue(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
