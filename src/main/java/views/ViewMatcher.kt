/*
 * Declares a test of whether a view is of an accepted kind.
 */
package views

import android.view.View

interface ViewMatcher {
    fun isInstance(view: View): Boolean
}
