/*
 * Sends each kind of host message through CallbackDispatcher.handleMessage and checks the list it
 * replies. The kind number picks the action, and the wrapped target is passed where an action
 * needs one, as with the geolocation host. Actions with only side effects reply a list holding
 * null, a value comes back as a one-item list, and failures come back as the three-item error
 * list.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import geolocation.GeoCallback
import geolocation.GeoPermissionCallback
import geolocation.GeoPermissionHost
import geolocation.GeoPermissions
import invocation.ChannelCall
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebMessagesTest {
    private fun send(kind: Int, target: Any?, vararg args: Any?): List<*> {
        val reply = ChannelCall(null)
        // The arguments arrive as one list, and the reply lands on a call made just to hold it.
        CallbackDispatcher(target, kind).handleMessage(args.toList(), reply)
        return reply.replied as List<*>
    }

    /** A certificate whose encoding is [bytes], or fails when there are none. */
    private class TestCertificate(val bytes: ByteArray?) : Certificate("X.509") {
        override fun getEncoded() = bytes ?: throw CertificateEncodingException("no encoding")
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "test certificate"
        override fun getPublicKey(): PublicKey? = null
    }

    @Test
    fun answersEveryKindOfMessage() {
        var handled = 0
        val handler = Handler(Looper.getMainLooper()) { handled = it.what; true }
        // Kind 5 sends the Message; the handler's effect is checked after idling the main looper,
        // which runs queued messages.
        assertEquals(listOf(null), send(5, null, Message.obtain(handler, 42)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42, handled)

        assertArrayEquals(byteArrayOf(1, 2, 3), send(6, null, TestCertificate(byteArrayOf(1, 2, 3)))[0] as ByteArray)

        var hidden = false
        assertEquals(listOf(null), send(7, null, WebChromeClient.CustomViewCallback { hidden = true }))
        assertTrue(hidden)

        val host = GeoPermissionHost()
        val instances = (host.registry.handler as GeoPermissions).instances
        // Kind 8 stores a GeoCallback for the host under id 3; kind 10 stores a
        // GeoPermissionCallback with the given text under id 4.
        assertEquals(listOf(null), send(8, host, 3L))
        assertSame(host, (instances[3L] as GeoCallback).host)
        assertEquals(listOf(null), send(10, host, 4L, "permission"))
        assertEquals("permission", (instances[4L] as GeoPermissionCallback).text)

        var granted: List<Any> = emptyList()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> granted = listOf(origin, allow, retain) }
        // Kind 9 calls the prompt's callback with origin, allow and retain as given.
        assertEquals(listOf(null), send(9, null, callback, "https://example.com", true, false))
        assertEquals(listOf("https://example.com", true, false), granted)

        val settings = WebView(RuntimeEnvironment.getApplication()).settings
        assertEquals(listOf(null), send(11, null, settings, true))
        assertTrue(settings.javaScriptEnabled)
        // Kind 11 sets JavaScript either way, so false turns it back off.
        send(11, null, settings, false)
        assertFalse(settings.javaScriptEnabled)

        assertEquals(1, (send(0, null, "{\"a\": 1}")[0] as JSONObject).getInt("a"))
    }

    @Test
    fun wrapsFailuresAsErrors() {
        val certificate = send(6, null, TestCertificate(null))
        // The encoding failure comes back wrapped in a RuntimeException, whose toString nests the
        // cause's, and the simple name is the wrapper's.
        assertEquals("java.lang.RuntimeException: java.security.cert.CertificateEncodingException: no encoding", certificate[0])
        assertEquals("RuntimeException", certificate[1])
        // Truncated JSON fails in parsing, which is reported by the exception's simple name.
        assertEquals("JSONException", send(0, null, "{\"a\":")[1])
    }
}
