/*
 * Drives one recording from encoder output to file. drain hands each ready output buffer to the
 * muxer, first adding the muxer track and starting the muxer when the encoder reports its output
 * format. stop queues an end-of-stream input, drains with waiting, then releases everything and
 * returns outputPath. release frees what is open and resets the handles, so a later stop returns
 * null and a repeated release does nothing.
 */
package com.maikalottech.mcarrofpv

import android.media.MediaCodec
import android.media.MediaMuxer
import java.io.File

/** The state of one recording: the encoder and muxer that the recorder channel drives. */
class VideoRecorder(val outputDir: File) {
    var width = 0
    var height = 0
    var frameRate = 15
    var startTimeNs = 0L
    var lastTimestampUs = 0L
    var outputPath: String? = null
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    /**
     * Stays -1 until the output format arrives; release calls the muxer's stop only when it is
     * set, because the muxer is started at that same moment.
     */
    private var track = -1

    /**
     * Moves the encoder's output into the muxer until the end of stream or no output is ready. Only
     * at the end of stream does it wait (up to 10 ms) for output, so that a frame's call is not held.
     */
    fun drain(endOfStream: Boolean) {
        val codec = encoder ?: return
        val info = MediaCodec.BufferInfo()
        val timeoutUs = if (endOfStream) 10000L else 0L
        while (true) {
            val index = codec.dequeueOutputBuffer(info, timeoutUs)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Assumes muxer is set whenever encoder is.
                track = muxer!!.addTrack(codec.outputFormat)
                muxer!!.start()
            } else if (index >= 0) {
                val buf = codec.getOutputBuffer(index)
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && track >= 0 && buf != null) {
                    muxer!!.writeSampleData(track, buf, info)
                }
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            }
        }
    }

    /** Ends the recording and returns the file's path, or null when nothing was recording. */
    fun stop(): String? {
        val codec = encoder ?: return null
        val index = codec.dequeueInputBuffer(10000L)
        if (index >= 0) {
            // One microsecond past lastTimestampUs, e.g. 900001 after 900000; if no input buffer
            // frees up within 10 ms, no marker is queued.
            codec.queueInputBuffer(index, 0, 0, lastTimestampUs + 1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drain(true)
        release()
        return outputPath
    }

    fun release() {
        encoder?.run {
            runCatching { stop() }
            release()
        }
        encoder = null
        muxer?.run {
            if (track >= 0) runCatching { stop() }
            release()
        }
        muxer = null
        track = -1
    }
}
