// Stand-in for the helper library com.vmware.kotluno, which no registry serves: times labelled work and
// logs the elapsed time at debug.
package com.vmware.kotluno

import com.garterel.exuno.logging.ExUnoLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object Timer {
    private val started = ConcurrentHashMap<Long, Pair<String, Long>>()
    private val nextId = AtomicLong()

    inline fun <T> measure(label: String, block: () -> T): T {
        val id = capture(label)
        try {
            return block()
        } finally {
            complete(id)
        }
    }

    fun capture(label: String): Long = nextId.incrementAndGet().also { started[it] = label to System.nanoTime() }

    fun complete(id: Long) {
        started.remove(id)?.let { (label, start) -> ExUnoLogger.debug("$label took ${(System.nanoTime() - start) / 1_000_000} ms") }
    }
}
