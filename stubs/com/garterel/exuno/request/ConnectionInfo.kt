// Stand-in for the monitoring framework's connection settings (com.garterel.exuno.request).
package com.garterel.exuno.request

import com.garterel.exuno.common.ExUnoException

/**
 * The settings of one connection form, by parameter key.
 */
class ConnectionInfo(val values: Map<String, String>) {
    fun get(key: String): String = values[key] ?: throw ExUnoException("Connection setting '$key' is missing.")

    fun getInteger(key: String): Int =
        get(key).toIntOrNull() ?: throw ExUnoException("Connection setting '$key' is not a whole number.")

    fun getInteger(key: String, default: Int): Int = values[key]?.toIntOrNull() ?: default
}
