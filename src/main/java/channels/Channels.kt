/*
 * Declares the callback shapes of channel traffic: method calls answered through a result, host
 * messages answered through a call's reply, and the framework's replies.
 */
package channels

import invocation.ChannelCall
import result.CallResult

/** Answers a method call on a channel through [result]. */
interface CallHandler {
    fun handleCall(call: ChannelCall, result: CallResult)
}

/** Answers a host message, given as a list of arguments, by replying on [result]. */
interface MessageReceiver {
    fun handleMessage(obj: Any?, result: ChannelCall)
}

/** Takes the framework's reply to a message sent to it. */
interface ReplyHandler {
    fun onReply(obj: Any?)
}
