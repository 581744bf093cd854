/*
 * Provides track collections: a mutable list of cue groups, and a builder whose build copies the
 * added decoders, so later adds leave built lists unchanged.
 */
package collect

import selection.TrackDecoder
import text.StreamSink

class TrackList : ArrayList<StreamSink>()

/** A read-only list of track decoders. */
class TrackInfoList(items: List<TrackDecoder>) : List<TrackDecoder> by items

object FrozenList {
    fun builder() = Builder()

    class Builder {
        private val items = mutableListOf<TrackDecoder>()

        fun add(item: TrackDecoder) = apply { items.add(item) }

        fun build() = TrackInfoList(items.toList())
    }
}
