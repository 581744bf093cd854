/*
 * Drives the activity's recorder channel under Robolectric, with the pass-through encoder from
 * RecorderHost, so the recorded file holds the frames' raw NV12 bytes. The first test records two
 * 2x2 frames and compares the file byte for byte. The second checks the answers to missing
 * arguments, to frames sent before a recording or at the wrong size, to an unknown method and to a
 * call after the activity is destroyed.
 */
package app.channel

import com.maikalottech.mcarrofpv.MainActivity
import host.RecorderHost
import invocation.ChannelCall
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import result.CallResult

@RunWith(RobolectricTestRunner::class)
class RecorderChannelTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // A sentinel, so a call that never answers is not mistaken for a success of null.
        var answer: Any? = "unanswered"
        controller.get().recorderChannel.handleCall(ChannelCall(method, mapOf(*args)), object : CallResult {
            override fun success(value: Any?) { answer = value }
            override fun error(code: String, message: String?, details: Any?) { answer = code }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /** RGBA bytes of 0xRRGGBBAA pixels. */
    private fun rgba(vararg pixels: Long) = ByteArray(pixels.size * 4) { (pixels[it / 4] shr (24 - 8 * (it % 4))).toByte() }

    private val white = rgba(0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff)

    @Test
    fun recordsRgbaFramesAsNv12() {
        RecorderHost.registerEncoder()
        assertEquals(null, call("stopRecording"))
        assertEquals(true, call("startRecording", "width" to 2, "height" to 2, "fps" to 10))
        // red, green on the first row; blue, white on the second
        val mixed = rgba(0xff0000ff, 0x00ff00ff, 0x0000ffff, 0xffffffff)
        assertEquals(true, call("appendRgba", "width" to 2, "height" to 2, "bytes" to mixed))
        assertEquals(true, call("appendRgba", "width" to 2, "height" to 2, "bytes" to white))
        val path = call("stopRecording") as String
        // Y of each pixel, then U and V of the top-left one
        val nv12 = intArrayOf(82, 144, 41, 235, 90, 240, 235, 235, 235, 235, 128, 128)
        assertArrayEquals(ByteArray(nv12.size) { nv12[it].toByte() }, File(path).readBytes())
    }

    @Test
    fun refusesBadCalls() {
        assertEquals("bad_args", call("startRecording", "width" to 2))
        assertEquals("bad_args", call("appendRgba", "width" to 2, "height" to 2))
        // Before any recording starts, a well-formed frame answers false rather than an error.
        assertEquals(false, call("appendRgba", "width" to 2, "height" to 2, "bytes" to white))
        RecorderHost.registerEncoder()
        assertEquals(true, call("startRecording", "width" to 2, "height" to 2))
        // Sixteen bytes fit 4x1, but the recording is 2x2, so the frame is refused with false.
        assertEquals(false, call("appendRgba", "width" to 4, "height" to 1, "bytes" to white))
        assertEquals("notImplemented", call("pauseRecording"))
        controller.destroy()
        // After destroy, stopping answers recorder_not_ready.
        assertEquals("recorder_not_ready", call("stopRecording"))
    }
}
