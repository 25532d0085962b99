/*
 * Builds host resources from three queries of the host endpoint: the base list, its monitor data
 * and its space data. The inherited collect(client) fetches all three and stores them by label,
 * then calls collect(collectionResult), which reads each array back and hands them to
 * createResources. Each host object is flattened and merged with the monitor and space rows before
 * its metrics are read, and calculated metrics are added once every host is in the result.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.common.addCalculatedMetrics
import com.garterel.purestorage.flasharray.definitions.HostDefinition
import com.vmware.kotluno.Timer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

/**
 * Collects the host endpoints
 */
object HostCollector : Collector() {
    /**
     * The base host query plus its monitor and space queries.
     */
    override val queries: Queries = Queries(Endpoint.HOST, QueryType.MONITOR, QueryType.SPACE)


    /**
     * A non-required query that failed comes back as an empty array, so hosts are still created
     * without monitor or space data.
     */
    override fun collect(collectionResult: ExUnoCollectionResult) {
        val base = get(Endpoint.HOST)
        val monitor = get(Endpoint.HOST, QueryType.MONITOR)
        val space = get(Endpoint.HOST, QueryType.SPACE)

        createResources(base, monitor, space, collectionResult)
        // This runs last so that the calculated metrics can see every host resource.
        collectionResult.addCalculatedMetrics(HostDefinition.definition)
    }

    fun createResources(base: JsonArray, monitor: JsonArray, space: JsonArray, collectionResult: ExUnoCollectionResult) {
        Timer.measure("Creating host resources"){
            // Entries in the base array that are not JSON objects are dropped here.
            val hostsList = base.filterIsInstance<JsonObject>()
            flattenData(hostsList)
            mergeArrays(hostsList, listOf("Monitor" to monitor, "Space" to space))
            // A host without a string "name" produces no resource and is skipped.
            hostsList.forEach { host ->
                        host.getString("name")?.let { name -> createHost(name) }
                                ?. also { resource ->
                                    resource.addMetrics(getMetrics(HostDefinition.definition.nonKeyDefinitions, host))
                                    collectionResult.addResource(resource)
                                }
                    }
        }
    }

    /**
     * The only key is a "host" metric holding the name, so two hosts with the same name get equal
     * keys.
     */
    fun createHost(name: String): ExUnoResource {
        val nameKey = HostDefinition.definition.toMetric("host", name)
        return HostDefinition.definition.toResource(name, listOf(nameKey))
    }

}
