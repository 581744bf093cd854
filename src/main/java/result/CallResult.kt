/*
 * Declares the three ways to answer one method call.
 */
package result

/** The answer to one method call; the channel's host hands it in. */
interface CallResult {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
