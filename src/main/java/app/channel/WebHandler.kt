/*
 * Turns JavaScript on or off in the given web view settings.
 */
package app.channel

import android.webkit.WebSettings

object WebHandler {
    fun applySetting(settings: WebSettings, enabled: Boolean) {
        settings.javaScriptEnabled = enabled
    }
}
