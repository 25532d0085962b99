// Stand-in for the monitoring framework's common types (com.garterel.exuno.common), which no registry serves.
package com.garterel.exuno.common

open class ExUnoException(message: String?, cause: Throwable? = null) : Exception(message, cause)

enum class ExUnoDataType { FLOAT, INTEGER, COUNTER, BOOLEAN, STRING }

enum class ExUnoUnit {
    KIBIBYTES, KIBIBYTES_PER_SECOND, MICROSECONDS, OPS_PER_SECOND, PERCENT, READS_PER_SECOND, WRITES_PER_SECOND
}

/**
 * A metric category: the built-in ones are nested objects, and a plug-in may name its own.
 */
open class ExUnoCategory(val label: String) {
    object CAPACITY : ExUnoCategory("Capacity")
    object DETAILS : ExUnoCategory("Details")
    object PERFORMANCE : ExUnoCategory("Performance")

    override fun toString() = label
}

fun indent(spaces: Int): String = " ".repeat(spaces)
