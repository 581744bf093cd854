/*
 * Holds subtitle data: timed cue groups, encoded samples at their times, and a queue whose output
 * records each sample passed downstream in written.
 */
package text

/** A timed group of subtitle cues. */
class StreamSink(val startTimeUs: Long, val cues: List<String>, val durationUs: Long)

/** One encoded sample at its time. */
class SampleRecord(val timeUs: Long, val data: ByteArray)

class SubtitleQueue {
    val samples = mutableListOf<SampleRecord>()

    /** -9223372036854775807L while unset. */
    var outputStartTimeUs = -9223372036854775807L

    /** The samples written downstream. */
    val written = mutableListOf<SampleRecord>()

    fun output(sample: SampleRecord) {
        written.add(sample)
    }
}
