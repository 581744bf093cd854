/*
 * Checks CallbackDispatcher as an error callback and as a reply handler under Robolectric.
 * Wrapping a camera holder, onError queues one "error" event carrying the message as its
 * description. Wrapping an ErrorSink with kind 22, it answers the call with a fixed
 * exposure-offset error list and drops the message. Nested dispatchers over a key callback read
 * the "handled" flag of a JSON reply.
 */
package app.channel

import invocation.ChannelCall
import keyboard.KeyEventCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Camera
import support.CameraHolder
import support.CameraMessenger
import support.ErrorSink

@RunWith(RobolectricTestRunner::class)
class CameraAndKeyTest {
    @Test
    fun reportsCameraErrors() {
        val messenger = CameraMessenger()
        CallbackDispatcher(CameraHolder(Camera(messenger)), 0).onError("Camera disconnected")
        val event = messenger.events.single()
        assertEquals("error", event.method)
        assertEquals("Camera disconnected", event.argument("description"))

        val call = ChannelCall("setExposureOffset")
        CallbackDispatcher(ErrorSink(call), 22).onError("ignored")
        assertEquals(listOf("setExposureOffsetFailed", "Could not set exposure offset.", null), call.replied)
    }

    @Test
    fun unpacksKeyEventReplies() {
        val callback = KeyEventCallback()
        val reply = CallbackDispatcher(CallbackDispatcher(callback, 0), 0)
        reply.onReply(JSONObject("{\"handled\": true}"))
        assertEquals(true, callback.handled)
        // A false flag, a null reply and an object without the key all give false; the reset to
        // null shows that each reply sets the value.
        for (answer in listOf(JSONObject("{\"handled\": false}"), null, JSONObject())) {
            callback.handled = null
            reply.onReply(answer)
            assertEquals(false, callback.handled)
        }
    }
}
