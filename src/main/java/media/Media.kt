/*
 * Holds plain media values: route rules, track group sizes, and a binder that keeps only its
 * latest target.
 */
package media

/** A route rule: the domain it serves and its port. */
class RouteEntry(val domain: String, val port: Int)

/** What a [StateBinder] is bound to. */
class BindTarget

class StateBinder {
    var target: BindTarget? = null

    fun bind(target: BindTarget) {
        this.target = target
    }
}

/** A group of [length] tracks. */
class TrackSet(val length: Int)
