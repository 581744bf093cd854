package source

/** A decoded frame handed along a stream. */
class FrameHolder
