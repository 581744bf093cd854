/*
 * Declares time-to-position conversion and the sample counts seeking uses.
 */
package flac

/** Converts a time in microseconds to a position of the stream. */
interface TimeConverter {
    fun toTargetTime(timeUs: Long): Long
}

class SeekState(val sampleRate: Int, val totalSamples: Long)
