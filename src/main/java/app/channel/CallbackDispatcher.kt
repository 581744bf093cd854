/*
 * Routes callbacks from many unrelated interfaces through one class, whose constructor fixes a
 * target object and a kind number. Each override casts target to the type it needs, so an instance
 * works only for the methods whose casts its target satisfies. Methods with several behaviours
 * choose a branch by kind. The recorder methods share state on the activity's recorder and expect
 * startRecording before appendRgba, and appendRgba before stopRecording. The message handlers
 * unpack a positional argument list, make one platform call and reply with a wrapped result or
 * error.
 */
package app.channel

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import channels.CallHandler
import channels.MessageReceiver
import channels.ReplyHandler
import collect.FrozenList
import collect.TrackInfoList
import collect.TrackList
import com.maikalottech.mcarrofpv.MainActivity
import flac.SeekState
import flac.TimeConverter
import functions.Mapper
import geolocation.GeoCallback
import geolocation.GeoPermissionCallback
import geolocation.GeoPermissionHost
import geolocation.GeoPermissions
import invocation.ChannelCall
import keyboard.KeyEventCallback
import media.BindTarget
import media.RouteEntry
import media.StateBinder
import media.TrackSet
import replies.ResultLists
import result.CallResult
import routing.RequestInfo
import routing.RouteScorer
import routing.UrlMatcher
import selection.Channel
import selection.TrackDecoder
import selection.TrackInfoFactory
import source.FrameHolder
import support.CameraHolder
import support.ChannelError
import support.CueEncoding
import support.ErrorCallback
import support.ErrorSink
import text.SampleRecord
import text.StreamSink
import text.SubtitleQueue
import util.ListenerEvent
import util.MediaUtils
import util.ValueConsumer
import views.ViewMatcher
import java.io.File
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import org.json.JSONException
import org.json.JSONObject

/**
 * The kind values choose branches only in accept, onError and handleMessage; every other override
 * ignores kind.
 */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int,
) : RouteScorer, MessageReceiver, ViewMatcher, CallHandler, TrackInfoFactory, TimeConverter,
    ReplyHandler, ErrorCallback, Mapper, ListenerEvent, ValueConsumer {
    /**
     * Scores 1 only when the request path equals the rule's domain or its alternate domain and the
     * request also matches the rule with the flag false; every other case scores 0.
     */
    override fun score(obj: Any): Int {
        val requestState = obj as RequestInfo
        val urlRule = target as RouteEntry
        val ruleDomain = urlRule.domain
        val requestPath = requestState.path
        val pathMatches = requestPath == ruleDomain || requestPath == UrlMatcher.altDomain(urlRule)
        return if (pathMatches && requestState.matches(urlRule, false)) 1 else 0
    }

    /**
     * Kind 26 turns the event into an encoded subtitle sample, and every other kind appends the
     * raw event to a TrackList target.
     */
    override fun accept(value: Any?) {
        val event = value as StreamSink
        when (kind) {
            26 -> {
                val queue = target as SubtitleQueue
                val buf = CueEncoding.encode(event.durationUs, event.cues)
                val sample = SampleRecord(event.startTimeUs, buf)
                // The sample is always stored, even when it is not passed on to output below.
                queue.samples.add(sample)

                // -9223372036854775807L marks an unset output start time
                val startUs = queue.outputStartTimeUs
                // With an output start of 5,000,000 µs, an event starting at 4,000,000 µs is
                // queued but not output, while one at 5,000,000 µs is output.
                if (startUs == -9223372036854775807L || event.startTimeUs >= startUs) {
                    queue.output(sample)
                }
            }
            else -> {
                (target as TrackList).add(event)
            }
        }
    }

    /**
     * Passes the value through unchanged as a nullable FrameHolder; any other non-null type throws
     * ClassCastException.
     */
    override fun apply(value: Any?): Any? {
        return value as FrameHolder?
    }

    /**
     * Converts microseconds to a sample index, with the result clamped so it stays inside the
     * stream.
     */
    override fun toTargetTime(timeUs: Long): Long {
        val seek = target as SeekState
        // At 44100 Hz, 2,000,000 µs gives 88200; with totalSamples 50000 that is clamped to 49999,
        // and negative times clamp to 0.
        return MediaUtils.constrainValue(timeUs * seek.sampleRate / 1000000L, 0L, seek.totalSamples - 1L)
    }

    override fun dispatch(output: Any?) {
        (output as StateBinder).bind(target as BindTarget)
    }

    /**
     * Builds an immutable list of one TrackDecoder per track in the group, all sharing the same
     * channel target.
     */
    override fun create(trackType: Int, group: TrackSet, trackIndices: IntArray): TrackInfoList {
        val list = FrozenList.builder()
        // Position i is paired with trackIndices[i], so trackIndices needs at least group.length
        // entries.
        for (i in 0 until group.length) {
            list.add(
                TrackDecoder(
                    trackType,
                    group,
                    i,
                    target as Channel,
                    trackIndices[i]
                )
            )
        }
        return list.build()
    }

    /**
     * Every branch finishes by calling exactly one of error, success or notImplemented on the
     * result.
     */
    override fun handleCall(call: ChannelCall, result: CallResult) {
        val r = (target as MainActivity).recorder

        // No method name is examined until a recorder exists, so even unknown methods get this
        // error while the recorder is null.
        if (r == null) {
            result.error("recorder_not_ready", "Recorder is not initialized", null)
            return
        }

        when (call.method) {
            "startRecording" -> {
                val w = call.argument("width") as Int?
                val h = call.argument("height") as Int?
                val f = call.argument("fps") as Int? ?: 15
                if (w == null || h == null) {
                    result.error("bad_args", "width/height is null", null)
                    return
                }

                // Releases any earlier session before new encoder and muxer objects are assigned.
                r.release()
                val success = runCatching {
                    r.width = w
                    r.height = h
                    // A missing fps already defaults to 15 above; this also maps zero or negative
                    // rates to 15.
                    r.frameRate = if (f > 0) f else 15
                    // The start time and last timestamp set here are the base that appendRgba uses
                    // for presentation times.
                    r.startTimeNs = System.nanoTime()
                    r.lastTimestampUs = 0L

                    val outFile = File(
                        r.outputDir,
                        "zx_record_${System.currentTimeMillis()}.mp4"
                    )
                    // The file name carries the current millisecond time, so each session writes a
                    // new file in the output directory.
                    r.outputPath = outFile.absolutePath

                    // The semi-planar YUV 4:2:0 color format matches the NV12 layout that
                    // appendRgba builds.
                    val format =
                        MediaFormat.createVideoFormat("video/avc", r.width, r.height).apply {
                            setInteger(
                                MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            )
                            // Bit rate is four bits per pixel per second; for example, 1280×720
                            // gives 3,686,400.
                            setInteger(
                                MediaFormat.KEY_BIT_RATE,
                                r.width * r.height * 4
                            )
                            setInteger(
                                MediaFormat.KEY_FRAME_RATE,
                                r.frameRate
                            )
                            // One second between key frames.
                            setInteger(
                                MediaFormat.KEY_I_FRAME_INTERVAL,
                                1
                            )
                        }

                    // Any exception from here to the muxer makes runCatching report failure
                    // instead of throwing.
                    r.encoder = MediaCodec.createEncoderByType("video/avc").apply {
                        configure(
                            format,
                            null,
                            null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE
                        )
                        start()
                    }

                    r.muxer = MediaMuxer(
                        r.outputPath!!,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                    )
                }.isSuccess

                // After a failure, release runs again before false is returned.
                if (!success) r.release()
                result.success(success)
            }

            "appendRgba" -> {
                val w = call.argument("width") as Int?
                val h = call.argument("height") as Int?
                val bytes = call.argument("bytes") as ByteArray?
                if (w == null || h == null || bytes == null) {
                    result.error(
                        "bad_args",
                        "bytes/width/height is null",
                        null
                    )
                    return
                }
                // Frames whose size differs from the size given to startRecording are refused with
                // false, not with an error.
                if (r.encoder == null || w != r.width || h != r.height) {
                    result.success(false)
                    return
                }
                // RGBA to NV12: full Y plane, then interleaved U/V at half resolution
                val yuv =
                    ByteArray(r.width * r.height * 3 / 2)
                var yIndex = 0
                // U/V bytes begin right after the w×h luma plane, in a buffer sized w×h×3/2.
                var uvIndex = r.width * r.height
                for (j in 0 until h) {
                    for (i in 0 until w) {
                        // Input is read as 4 bytes per pixel in row order; any alpha byte is
                        // ignored.
                        val idx = (j * w + i) * 4
                        val red =
                            bytes[idx].toInt() and 255
                        val green = bytes[idx + 1].toInt() and 255
                        val blue = bytes[idx + 2].toInt() and 255
                        // For white (255,255,255), Y = 16 + (56228 shr 8) = 235, and U and V both
                        // work out to 128.
                        val y = (16 + ((66 * red + 129 * green + 25 * blue + 128) shr 8))
                            .coerceIn(0, 255)

                        var u =
                            128 + ((-38 * red - 74 * green + 112 * blue + 128) shr 8)
                        u = u.coerceIn(0, 255)

                        var v =
                            128 + ((112 * red - 94 * green - 18 * blue + 128) shr 8)
                        v = v.coerceIn(0, 255)

                        yuv[yIndex++] = y.toByte()

                        // Each 2×2 block takes its chroma from its top-left pixel only, with no
                        // averaging.
                        if (j % 2 == 0 && i % 2 == 0) {
                            yuv[uvIndex++] = u.toByte()
                            yuv[uvIndex++] = v.toByte()
                        }
                    }
                }
                val codec = r.encoder!!
                // Waits up to 10,000 µs for an input buffer.
                val inIndex = codec.dequeueInputBuffer(10000L)
                if (inIndex >= 0) {
                    val inBuf = codec.getInputBuffer(inIndex)
                    if (inBuf == null) {
                        result.success(false)
                    } else {
                        inBuf.clear()
                        inBuf.put(yuv)
                        // Timestamps are microseconds since start and must keep rising; if the
                        // clock gives 33000 while the last was 33000, 33001 is used.
                        val timeUs =
                            ((System.nanoTime() -
                                    r.startTimeNs) / 1000L)
                                .coerceAtLeast(0L)
                                .let { if (it <= r.lastTimestampUs) r.lastTimestampUs + 1L else it }
                        codec.queueInputBuffer(
                            inIndex,
                            0,
                            yuv.size,
                            timeUs,
                            0
                        )
                        // The timestamp is saved so the next frame can be forced above it.
                        r.lastTimestampUs = timeUs
                        r.drain(false)
                        result.success(true)
                    }
                } else {
                    // When no input buffer frees up in time the frame is dropped, yet encoded
                    // output is still drained and true is returned.
                    r.drain(false)
                    result.success(true)
                }
            }

            "stopRecording" ->
                result.success(r.stop())

            else -> result.notImplemented()
        }
    }

    /**
     * Returns true at the first class in the target array that the view is an instance of; an
     * empty array gives false.
     */
    override fun isInstance(view: View): Boolean {
        for (viewClass in target as Array<Class<out Any>>) {
            if (viewClass.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun onError(message: String) {

        when (kind) {
            // Kind 22 ignores the incoming message and reports a fixed exposure-offset error;
            // other kinds forward the message as a camera error event.
            22 -> {
                (target as ErrorSink).reportError(
                    ChannelError("setExposureOffsetFailed",
                        "Could not set exposure offset.", null))
            }
            else -> {
                (target as CameraHolder).camera.messenger.sendErrorEvent(message)
            }
        }
    }

    /**
     * handled stays false for a null reply or JSON that cannot be read. The result goes to the
     * callback held two levels down, inside another dispatcher's target.
     */
    override fun onReply(obj: Any?) {
        var handled = false
        if (obj != null) {
            try {
                // JSONException is the only exception caught here; a non-JSONObject reply throws
                // ClassCastException.
                handled = (obj as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as CallbackDispatcher).target as KeyEventCallback).onKeyEventHandled(handled)
    }

    /**
     * Each branch catches any Throwable from its platform call and replies with a wrapped error,
     * so a reply is sent whether or not the call succeeds. Argument casts happen before the try.
     */
    override fun handleMessage(obj: Any?, result: ChannelCall) {
        when(kind) {
            5 -> {
                val message = (obj as List<*>).get(0) as Message
                val wrapped =
                        try {
                            message.sendToTarget()
                            ResultLists.wrapResult(null)
                        } catch (exception: Throwable) {
                            ResultLists.wrapError(exception)
                        }

                result.reply(wrapped)
            }
            6 -> {
                val certificate = (obj as List<*>).get(0) as Certificate
                result.reply(
                    try {
                        val encoded = try {
                            // An encoding failure is rethrown as RuntimeException, which the outer
                            // catch turns into an error reply.
                            certificate.encoded
                        } catch (e: CertificateEncodingException) {
                            throw RuntimeException(e)
                        }
                        ResultLists.wrapResult(encoded)
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
            7 -> {
                val callback = (obj as List<*>).get(0) as WebChromeClient.CustomViewCallback
                result.reply(
                    try {
                        callback.onCustomViewHidden()
                        ResultLists.wrapResult(null)
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
            8 -> {
                // Kinds 8 and 10 both resolve the id through the host registry's handler; kind 10
                // also hands its text argument to the callback.
                val host = target as GeoPermissionHost
                val id = (obj as List<*>).get(0) as Long
                result.reply(
                    try {
                        (host.registry.handler as GeoPermissions).resolve(id, GeoCallback(host))
                        ResultLists.wrapResult(null)
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
            9 -> {
                val args = obj as List<*>
                val callback = args.get(0) as GeolocationPermissions.Callback
                val origin = args.get(1) as String
                val allow = args.get(2) as Boolean
                val retain = args.get(3) as Boolean
                result.reply(
                    try {
                        // The arguments arrive in the order origin, allow, retain, which is the
                        // order invoke takes.
                        callback.invoke(origin, allow, retain)
                        ResultLists.wrapResult(null)
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
            10 -> {
                val host = target as GeoPermissionHost
                val args = obj as List<*>
                val id = args.get(0) as Long
                val text = args.get(1) as String
                result.reply(
                    try {
                        (host.registry.handler as GeoPermissions).resolve(
                            id, GeoPermissionCallback(text, host)
                        )
                        ResultLists.wrapResult(null)
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
            11 -> {
                val args = obj as List<*>
                val settings = args.get(0) as WebSettings
                val enabled = args.get(1) as Boolean
                result.reply(
                    try {
                        WebHandler.applySetting(settings, enabled)
                        ResultLists.wrapResult(null)
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
            else -> {
                val text = (obj as List<*>).get(0) as String
                result.reply(
                    try {
                        // Anything that parse throws becomes an error reply instead of escaping.
                        ResultLists.wrapResult(ResultLists.parse(text))
                    } catch (throwable: Throwable) {
                        ResultLists.wrapError(throwable)
                    }
                )
            }
        }
    }
}
