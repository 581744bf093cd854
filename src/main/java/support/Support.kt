/*
 * Supplies error plumbing and cue encoding for the channels. ErrorSink answers a call with the
 * three-item error list from ResultLists, and CameraMessenger records each error as an "error"
 * call with a description argument. CueEncoding packs a cue group into bytes that readLong,
 * readInt and readUTF read back in the same order.
 */
package support

import invocation.ChannelCall
import replies.ResultLists
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Takes an error message. */
interface ErrorCallback {
    fun onError(message: String)
}

/** An error with the code, message and details that the channel replies. */
class ChannelError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

/** Reports errors as the reply to [call]. */
class ErrorSink(val call: ChannelCall) {
    fun reportError(error: Throwable) {
        call.reply(ResultLists.wrapError(error))
    }
}

/** Queues events for the Dart side. */
class CameraMessenger {
    val events = mutableListOf<ChannelCall>()

    fun sendErrorEvent(description: String) {
        events.add(ChannelCall("error", mapOf("description" to description)))
    }
}

class Camera(val messenger: CameraMessenger)

class CameraHolder(val camera: Camera)

object CueEncoding {
    /** The duration, the number of cues, then each cue as modified UTF-8. */
    fun encode(durationUs: Long, cues: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            // Each cue takes two length bytes plus its text, e.g. 8 + 4 + 7 + 7 = 26 bytes for
            // duration 2000 with "Hello" and "world".
            cues.forEach(out::writeUTF)
        }
        return bytes.toByteArray()
    }
}
