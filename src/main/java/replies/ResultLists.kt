/*
 * Shapes every reply as a list, with one item for success and three for an error.
 */
package replies

import android.util.Log
import org.json.JSONTokener
import support.ChannelError

/** The lists that carry a reply to the web view's host: a value, or an error's three parts. */
object ResultLists {
    fun wrapResult(value: Any?): List<Any?> = listOf(value)

    fun wrapError(t: Throwable): List<Any?> =
        if (t is ChannelError) {
            listOf(t.code, t.message, t.details)
        } else {
            // Other throwables give their toString, simple class name, and a text with cause and
            // stack trace.
            listOf(t.toString(), t.javaClass.simpleName, "Cause: ${t.cause}, Stacktrace: ${Log.getStackTraceString(t)}")
        }

    /** The JSON value of [text]; throws JSONException on bad JSON. */
    fun parse(text: String): Any? = JSONTokener(text).nextValue()
}
