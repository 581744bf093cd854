/*
 * Keeps created geolocation instances by id: a host's registry handler is a GeoPermissions, whose
 * resolve stores an instance, replacing any earlier one with that id.
 */
package geolocation

/** The instances that the Dart side created, by their ids. */
class GeoPermissions {
    val instances = mutableMapOf<Long, Any>()

    fun resolve(id: Long, instance: Any) {
        instances[id] = instance
    }
}

class GeoRegistry(val handler: Any)

class GeoPermissionHost {
    val registry = GeoRegistry(GeoPermissions())
}

class GeoCallback(val host: GeoPermissionHost)

class GeoPermissionCallback(val text: String, val host: GeoPermissionHost)
