/*
 * A missing argument reads as null, and each reply overwrites the stored answer.
 */
package invocation

/** A method call with its named arguments; [reply] keeps the answer for the sender to read. */
class ChannelCall(val method: String?, val arguments: Map<String, Any?> = emptyMap()) {
    var replied: Any? = null

    fun argument(key: String): Any? = arguments[key]

    fun reply(value: Any?) {
        replied = value
    }
}
