/*
 * Stand-in for the Flutter engine and the app's Dart side, which host the recorder channel, and
 * for the device's H.264 encoder. It is no part of the app: it starts the real MainActivity under
 * Robolectric, reads one method call a line from standard input, such as
 * "appendRgba width=64 height=48 rgba=ff0000ff" (rgba: one colour, RRGGBBAA, for every pixel),
 * hands it to the activity's recorder channel and prints the reply. The encoder it registers
 * passes each frame through unchanged, so the muxer writes the frames' NV12 bytes.
 */
package host

import com.maikalottech.mcarrofpv.MainActivity
import invocation.ChannelCall
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import result.CallResult

@RunWith(RobolectricTestRunner::class)
class RecorderHost {
    @Test
    fun run() {
        registerEncoder()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return@forEachLine
            val args = words.drop(1).associate { word ->
                val value = word.substringAfter('=')
                word.substringBefore('=') to (value.toIntOrNull() ?: value)
            }.toMutableMap<String, Any?>()
            (args.remove("rgba") as String?)?.let { colour ->
                val pixel = colour.chunked(2).map { it.toInt(16).toByte() }
                val pixels = (args["width"] as Int) * (args["height"] as Int)
                args["bytes"] = ByteArray(pixels * 4) { pixel[it % 4] }
            }
            controller.get().recorderChannel.handleCall(ChannelCall(words[0], args), PrintedResult)
        }
        controller.destroy()
    }

    object PrintedResult : CallResult {
        override fun success(value: Any?) {
            println(if (value is String) "$value (${File(value).length()} bytes)" else value)
        }

        override fun error(code: String, message: String?, details: Any?) {
            println("error $code: $message")
        }

        override fun notImplemented() {
            println("notImplemented")
        }
    }

    companion object {
        /** A pass-through "video/avc" encoder, its buffers big enough for 1920x1080 NV12. */
        fun registerEncoder() {
            val size = 1920 * 1080 * 3 / 2
            ShadowMediaCodec.addEncoder(
                "video/avc",
                ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) }
            )
        }
    }
}
