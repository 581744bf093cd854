/*
 * Declares a mapping from one nullable value to another.
 */
package functions

interface Mapper {
    fun apply(value: Any?): Any?
}
