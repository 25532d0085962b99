/*
 * Builds the storage array's resource, its open-message events and its parent links for one
 * collection pass. collect reads four query responses: the base array record, its monitor and
 * space views, and open messages. It merges the monitor and space views into the base record, then
 * builds one resource from that. Events and relationships later find that resource again by type
 * in the shared collection result, so the resource must be added first.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.common.addCalculatedMetrics
import com.garterel.purestorage.flasharray.definitions.ArrayDefinition
import com.garterel.purestorage.flasharray.definitions.EventDefinitions
import com.vmware.kotluno.Timer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

/**
 * The Array Collector is responsible for collecting all information at the Array scope.
 * It collects the Array information (Properties and Metrics), Events, and any Relationships from Array to the
 * children resources.
 */
object ArrayCollector : Collector() {
    /**
     * Only the base array query is marked required; the monitor, space and open-message queries
     * carry no such flag.
     */
    private val arrayQueries = Queries("array",
        Query(Endpoint.ARRAY,       required = true),
        Query(Endpoint.ARRAY,       type = QueryType.MONITOR),
        Query(Endpoint.ARRAY,       type = QueryType.SPACE),
        Query(Endpoint.MESSAGES,    type = QueryType.OPEN)
    )

    override val queries = arrayQueries
    override fun collect(collectionResult: ExUnoCollectionResult) {
        val arrayResponse = get(Endpoint.ARRAY)
        val monitor = get(Endpoint.ARRAY,    type = QueryType.MONITOR)
        val space = get(Endpoint.ARRAY,      type = QueryType.SPACE)
        val messages = get(Endpoint.MESSAGES, type = QueryType.OPEN)

        // Must run before createEvents, which looks the array resource up in collectionResult and
        // silently skips events when it is absent.
        createResources(arrayResponse, monitor, space, collectionResult)
        createEvents(messages, collectionResult)
        collectionResult.addCalculatedMetrics(ArrayDefinition.definition)
    }

    fun createResources(base: JsonArray, monitor: JsonArray, space: JsonArray, collectionResult: ExUnoCollectionResult) = Timer.measure("Creating array resource"){
        try{
            // A missing array object throws ExUnoException here, which the catch below does not
            // handle, so it escapes; only a missing name or id is logged and skipped.
            val arrayResponse = combineResponses(base, monitor, space)

            // Name and id are read from the merged object, so the metrics below can also read
            // fields nested under "monitor" and "space".
            val name = arrayResponse.getString("array_name") ?: throw ArrayPropertyNotFound("Name")
            val id = arrayResponse.getString("id") ?: throw ArrayPropertyNotFound("ID")

            val resource = createArray(name, id)
            val metrics = getMetrics(ArrayDefinition.definition.nonKeyDefinitions, arrayResponse)

            resource.addMetrics(metrics)
            collectionResult.addResource(resource)
        }catch(ex: ArrayPropertyNotFound){
            ExUnoLogger.warn(ex.message, ex)
        }
    }

    /**
     * The id is the only key property.
     */
    fun createArray(name: String, id: String) : ExUnoResource{
        val keyProperties = listOf(ArrayDefinition.definition.toMetric("id", id))
        return ArrayDefinition.definition.toResource(name, keyProperties)
    }

    fun createEvents(messages: JsonArray, collectionResult: ExUnoCollectionResult) = Timer.measure("Creating messages"){
        try {
            val array = getArray(collectionResult)

            // Entries that are not JSON objects are dropped before conversion, so a list of two
            // objects and one string yields two events.
            array?.addEvents(messages
                    .filterIsInstance<JsonObject>()
                    .map(EventDefinitions::getEvent))
            array
        }catch (ex: Exception){
            ExUnoLogger.warn(ex.message)
        }
    }

    fun createRelationships(collectionResult: ExUnoCollectionResult) {
        // Does nothing when no array resource exists; otherwise every other resource in the result
        // becomes its child.
        getArray(collectionResult)?.let{array ->
            val children = collectionResult
                    .resources
                    .filterNot { it.type == ArrayDefinition.definition.type }
            collectionResult.addParentChildRelationships(array, children)
        }
    }


    private fun getArray(collectionResult: ExUnoCollectionResult) : ExUnoResource? = collectionResult
            .getResourcesOfType(ArrayDefinition.definition.type)
            .filterIsInstance<ExUnoResource>()
            .firstOrNull()

    private fun combineResponses(array: JsonArray, monitor: JsonArray, space: JsonArray) : JsonObject{
        // Changes the first object of the base response in place rather than copying it.
        return array.firstNotNullOfOrNull { it as? JsonObject }
            ?.also {
                it.addArray("monitor", monitor)
                it.addArray("space", space)
            } ?: throw ExUnoException("Could not find JsonObject with Array Info")
    }

    /**
     * Stores only the first JSON object of the given list; when there is none, the key is left
     * unset.
     */
    private fun JsonObject.addArray(key: String, array: JsonArray) =
        array.firstNotNullOfOrNull { it as? JsonObject }
            ?.let{
                this.put(key, it)
            }

    class ArrayPropertyNotFound(property: String) : ExUnoException("Could not add Array resource. $property not found.")
}
