/*
 * Checks further roles of CallbackDispatcher, each built from a wrapped object and a kind number:
 * scoring requests against a route rule, queuing and writing cue groups, passing frames through a
 * cast, converting time to a sample index, binding a listener, making decoders and matching views
 * by class.
 */
package app.channel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import collect.TrackInfoList
import collect.TrackList
import flac.SeekState
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import media.BindTarget
import media.RouteEntry
import media.StateBinder
import media.TrackSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import routing.RequestInfo
import selection.Channel
import source.FrameHolder
import text.StreamSink
import text.SubtitleQueue

@RunWith(RobolectricTestRunner::class)
class MediaCallbacksTest {
    @Test
    fun scoresRequestsAgainstRouteRules() {
        val rule = CallbackDispatcher(RouteEntry("example.com", 443), 0)
        assertEquals(1, rule.score(RequestInfo("example.com", 443)))
        assertEquals(1, rule.score(RequestInfo("www.example.com", 443)))
        assertEquals(0, rule.score(RequestInfo("other.com", 443)))
        // The right host on port 80 instead of the rule's 443 scores 0, so the port must match
        // too.
        assertEquals(0, rule.score(RequestInfo("example.com", 80)))
        assertEquals(1, CallbackDispatcher(RouteEntry("www.example.com", 443), 0).score(RequestInfo("example.com", 443)))
    }

    @Test
    fun queuesCueGroupsAndOutputsThoseNotBeforeTheStart() {
        val queue = SubtitleQueue()
        val cues = CallbackDispatcher(queue, 26)
        // With the start time still at its unset value, this group at 500 is written at once.
        cues.accept(StreamSink(500L, listOf("Hello", "world"), 2000L))
        assertEquals(1, queue.written.size)
        // The written bytes follow CueEncoding's order: duration 2000, then the cue count 2, then
        // each cue.
        val data = DataInputStream(ByteArrayInputStream(queue.written[0].data))
        assertEquals(2000L, data.readLong())
        assertEquals(listOf("Hello", "world"), List(data.readInt()) { data.readUTF() })

        queue.outputStartTimeUs = 1000L
        cues.accept(StreamSink(999L, listOf("early"), 10L))
        cues.accept(StreamSink(1000L, listOf("on time"), 10L))
        // samples keeps all three groups, but written skips 999 as earlier than the start of 1000
        // and keeps 1000, so a group at the start itself goes out.
        assertEquals(listOf(500L, 999L, 1000L), queue.samples.map { it.timeUs })
        assertEquals(listOf(500L, 1000L), queue.written.map { it.timeUs })

        val tracks = TrackList()
        val event = StreamSink(0L, emptyList(), 0L)
        // Wrapping a TrackList with kind 0, accept appends the group as it is.
        CallbackDispatcher(tracks, 0).accept(event)
        assertEquals(listOf(event), tracks)
    }

    @Test
    fun mapsOnlyFrameHolders() {
        val frame = FrameHolder()
        val mapper = CallbackDispatcher(null, 0)
        // With a null target, apply casts: a frame comes back as the same object, null stays null,
        // and a String throws ClassCastException.
        assertSame(frame, mapper.apply(frame))
        assertNull(mapper.apply(null))
        assertTrue(runCatching { mapper.apply("frame") }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun convertsTimeToClampedSampleIndex() {
        val seek = CallbackDispatcher(SeekState(44100, 100000L), 0)
        // At 44100 Hz, 1000000 us is 1 s, which is sample 44100; -1 s clamps to 0, and 10 s,
        // sample 441000, clamps to 99999, the last index of 100000 samples.
        assertEquals(44100L, seek.toTargetTime(1000000L))
        assertEquals(0L, seek.toTargetTime(-1000000L))
        assertEquals(99999L, seek.toTargetTime(10000000L))
    }

    @Test
    fun bindsTheListenerToTheTarget() {
        val target = BindTarget()
        val binder = StateBinder()
        // dispatch hands the binder the wrapped target.
        CallbackDispatcher(target, 0).dispatch(binder)
        assertSame(target, binder.target)
    }

    @Test
    fun createsOneDecoderPerTrack() {
        val channel = Channel()
        val group = TrackSet(2)
        val decoders: TrackInfoList = CallbackDispatcher(channel, 0).create(1, group, intArrayOf(7, 9, 11))
        // The group has two tracks, so of the three indices given only 7 and 9 are used, as the
        // support values of decoders 0 and 1.
        assertEquals(listOf(0, 1), decoders.map { it.index })
        assertEquals(listOf(7, 9), decoders.map { it.support })
        assertTrue(decoders.all { it.trackType == 1 && it.group === group && it.channel === channel })
    }

    @Test
    fun matchesViewsByClass() {
        val context = RuntimeEnvironment.getApplication()
        val classes = CallbackDispatcher(arrayOf(ImageView::class.java, TextView::class.java), 0)
        // A view matches when it is an instance of any listed class; a plain View fits neither
        // class, and an empty array matches nothing.
        assertTrue(classes.isInstance(TextView(context)))
        assertFalse(classes.isInstance(View(context)))
        assertFalse(CallbackDispatcher(arrayOf<Class<out Any>>(), 0).isInstance(TextView(context)))
    }
}
