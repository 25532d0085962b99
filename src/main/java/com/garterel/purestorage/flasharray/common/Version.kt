package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.logging.ExUnoLogger

/**
 * A container for versions of FlashArray software
 * @param major The major version number
 * @param minor The minor version number
 */
data class Version(val major: Int, val minor: Int) : Comparable<Version> {
    companion object {
        /**
         * Constructs a [Version] instance from a string. Returns null if a version can't be parsed
         * Only the first two numeric values are used, any further values are ignored
         */
        fun fromString(version: String): Version? {
            val major = version.substringBefore('.').toIntOrNull() ?: run {
                ExUnoLogger.warn("Could not parse major version number from $version")
                return null
            }
            // For "6" there is no dot, so the minor number is 0.
            val minor = version.substringAfter('.', "0").substringBefore('.').toIntOrNull() ?: run {
                ExUnoLogger.warn("Could not parse minor version number from $version")
                return null
            }
            return Version(major, minor)
        }
    }

    /**
     * Major decides first; minor is compared only when majors are equal, so 5.10 sorts after 5.9.
     */
    override fun compareTo(other: Version) = when {
        major < other.major -> -1
        major > other.major -> 1
        else -> minor.compareTo(other.minor)
    }

    override fun toString() = "$major.$minor"
}
