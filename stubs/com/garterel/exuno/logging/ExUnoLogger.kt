// Stand-in for the monitoring framework's logger (com.garterel.exuno.logging): leveled lines on standard error.
// The lowest level written is read from the system property exuno.log.level (default INFO).
package com.garterel.exuno.logging

object ExUnoLogger {
    private val levels = listOf("TRACE", "DEBUG", "INFO", "WARN", "ERROR")
    private val threshold = levels.indexOf(System.getProperty("exuno.log.level", "INFO").uppercase())

    fun trace(vararg parts: Any?) = log("TRACE", parts.joinToString(""), null)
    fun debug(vararg parts: Any?) = log("DEBUG", parts.joinToString(""), null)
    fun debug(message: String?, throwable: Throwable?) = log("DEBUG", message, throwable)
    fun info(vararg parts: Any?) = log("INFO", parts.joinToString(""), null)
    fun warn(vararg parts: Any?) = log("WARN", parts.joinToString(""), null)
    fun warn(message: String?, throwable: Throwable?) = log("WARN", message, throwable)
    fun error(vararg parts: Any?) = log("ERROR", parts.joinToString(""), null)
    fun error(message: String?, throwable: Throwable?) = log("ERROR", message, throwable)

    private fun log(level: String, message: String?, throwable: Throwable?) {
        if (levels.indexOf(level) < threshold) return
        System.err.println("[$level] $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
