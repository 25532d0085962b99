@file:JvmName("PureStorageFlashArrayCollectorKt")

package com.garterel.purestorage.flasharray

import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource

/**
 * Merges the resources of [other] into this result. Metrics and events of resources already held are
 * added to the existing resource; resources not yet held are added as they are.
 */
fun ExUnoCollectionResult.combineResources(other: ExUnoCollectionResult) {
    other.resources.forEach {
        // Resources are matched by uniqueId; a duplicate keeps the first instance and only its
        // metrics and events are extended.
        if (hasResource(it.uniqueId)) {
            val res = getResourceById(it.uniqueId)
            // A held resource that is not an ExUnoResource cannot take additions, so the incoming
            // resource's data is dropped.
            if (res is ExUnoResource) {
                res.addMetrics(it)
                res.addEvents(it)
            }
        } else {
            addResource(it)
        }
    }
}
