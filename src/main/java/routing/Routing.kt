package routing

import media.RouteEntry

/** Scores how well a request fits a route rule. */
interface RouteScorer {
    fun score(obj: Any): Int
}

/** A request: the host it asks for and its port. */
class RequestInfo(val path: String, val port: Int) {
    /** The ports must be equal, unless [anyPort] lets any port through. */
    fun matches(rule: RouteEntry, anyPort: Boolean): Boolean = anyPort || port == rule.port
}

object UrlMatcher {
    /** The rule's domain with its "www." dropped, or added when it has none. */
    fun altDomain(rule: RouteEntry): String =
        if (rule.domain.startsWith("www.")) rule.domain.removePrefix("www.") else "www." + rule.domain
}
