/*
 * Collects one array's inventory inside a single session and returns it as one merged result.
 * Inside the session scope a client opens an API session, six collectors are started one after
 * another, each giving a future, and collectFutures gathers them. The outcomes that came back are
 * merged, and three steps then work on the merged result.
 */
package com.garterel.purestorage.flasharray

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ICollectionResult
import com.garterel.purestorage.flasharray.client.Client
import com.garterel.purestorage.flasharray.collectors.ArrayCollector
import com.garterel.purestorage.flasharray.collectors.HostCollector
import com.garterel.purestorage.flasharray.collectors.HostGroupCollector
import com.garterel.purestorage.flasharray.collectors.ProtectionGroupCollector
import com.garterel.purestorage.flasharray.collectors.VolumeCollector
import com.garterel.purestorage.flasharray.collectors.VolumeGroupCollector
import com.garterel.purestorage.flasharray.common.addAggregateMetrics
import com.garterel.purestorage.flasharray.definitions.ArrayDefinition
import com.garterel.vertxuno.Session
import com.garterel.vertxuno.collectFutures

object PureStorageFlashArrayCollector {
    @Throws(ExUnoException::class)
    fun collect(connectionInfo: ConnectionInfo): ICollectionResult {
        // use closes the session when the block returns or throws, so the whole result is built
        // inside it.
        return Session().use { session ->
            val collectionResults = session.run { context ->
                val client = Client(connectionInfo, context)

                // The collectors run inside startSession so that each one is handed the session
                // client, not the bare client.
                client.startSession { sessionClient ->
                    val arrayFuture = ArrayCollector.collect(sessionClient)
                    val volumeFuture = VolumeCollector.collect(sessionClient)
                    val hostFuture = HostCollector.collect(sessionClient)
                    val protectionGroupFuture = ProtectionGroupCollector.collect(sessionClient)
                    val hostGroupFuture = HostGroupCollector.collect(sessionClient)
                    val volumeGroupFuture = VolumeGroupCollector.collect(sessionClient)
                    collectFutures(listOf(arrayFuture, volumeFuture, hostFuture, protectionGroupFuture, hostGroupFuture, volumeGroupFuture))
                }
            }

            val endResult = ExUnoCollectionResult()
            // mapNotNull skips any outcome whose getOrNull is null, so a failed collector only
            // leaves out its own data.
            collectionResults.mapNotNull { it.getOrNull() }
                    .forEach { (label, result) ->
                        ExUnoLogger.debug("Combining resources and relationships from $label collection.")
                        // combineResources keeps one entry for a resource reported by several
                        // collectors and adds its metrics and events to it.
                        endResult.combineResources(result)
                        endResult.addRelationships(result)
                    }

            // These steps come after the loop because they work on resources and relationships
            // merged from every collector.
            VolumeCollector.convertVolumeKeys(endResult)
            ArrayCollector.createRelationships(endResult)
            endResult.addAggregateMetrics(ArrayDefinition.definition)

            endResult
        }
    }
}
