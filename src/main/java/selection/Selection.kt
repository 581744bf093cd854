/*
 * Declares how a track group's decoders are made, and the decoder record tying a track index in
 * its group to its type, shared channel and support value.
 */
package selection

import collect.TrackInfoList
import media.TrackSet

/** Makes the decoders of a track group. */
interface TrackInfoFactory {
    fun create(trackType: Int, group: TrackSet, trackIndices: IntArray): TrackInfoList
}

/** The channel that the decoders of a selection share. */
class Channel

/** The decoder of the track at [index] of [group]; [support] is the value given for that track. */
class TrackDecoder(val trackType: Int, val group: TrackSet, val index: Int, val channel: Channel, val support: Int)
