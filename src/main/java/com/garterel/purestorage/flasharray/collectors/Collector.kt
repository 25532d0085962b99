package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.client.Client
import com.garterel.vertxuno.collectFutures
import io.vertx.core.Future
import io.vertx.core.buffer.Buffer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.HttpResponse

/**
 * The abstract collector defines the general flow that the collector will take during a collection.  The flow is:
 *
 * 1. call collect with a client as a param
 *
 * 2. call submit.  This makes a list of calls based on the queries of the implemented class
 *
 * 3. the responses are retrieved by label and collect is called with a new collection result.
 */
abstract class Collector  {
    /**
     * Each query label is both the request tag and the key later used to read its response back
     * out of the results map.
     */
    abstract val queries: Queries
    /**
     * Replaced on every successful collect; subclasses read it through get, so it is only
     * meaningful inside the abstract collect call.
     */
    private var results: Map<String, JsonArray> = emptyMap()
    abstract fun collect(collectionResult: ExUnoCollectionResult)

    /**
     * The results map is assigned before the new collection result is built, so the subclass
     * collect sees this run's data. A required query that failed throws inside map, failing the
     * whole future.
     */
    fun collect(client: Client): Future<Pair<String, ExUnoCollectionResult>> = submit(client)
            .map { results = retrieve(it)}
            .map { ExUnoCollectionResult().also { result -> collect(result) } }
            .withLabel(queries.label)

    protected fun get(endpoint: Endpoint, type: QueryType? = null): JsonArray {
        // Rebuilds the label the same way the query list does, so an endpoint and parameter pair
        // that is not in queries yields an empty array plus an error log.
        return get(Query(endpoint, type).label)
    }

    private fun submit(client: Client): Future<List<Result<Pair<String, HttpResponse<Buffer>>>>> {
        val requests = queries.map { query ->
            client.makeGetRequest(query.endpoint, query.parameters).withLabel(query.label)
        }
        // Results are wrapped per request, so one failed call does not stop the others from being
        // read.
        return requests.collectFutures()
    }

    private fun retrieve(results: List<Result<Pair<String, HttpResponse<Buffer>>>>) : Map<String, JsonArray > {
        return queries.map { query ->
            results.asJsonArray(query.label)?.let { query.label to it }
                    ?: if (query.required) throw ExUnoException("Could not collect from required ${query.label} endpoint.  No ${queries.label}s will be collected.") else query.label to JsonArray()
        }.toMap()
    }

    /**
     * Helper method that will get the json array of data collected for the [label] query.
     *
     * @param label The label of the query you wish to get data from
     *
     * @return A json array containing the data collected for the label.  If the label's JsonArray wasn't found
     * an empty JsonArray is returned
     */
    private fun get(label: String): JsonArray = results[label].also {
        // A missing label is logged but not thrown; callers always get an array, empty when
        // absent.
        if (it == null) ExUnoLogger.error("Could not find label $label in result map with keys: ${results.keys.joinToString()}")
    } ?: JsonArray()

    private fun <T> Future<T>.withLabel(label: String): Future<Pair<String, T>> = this.map { label to it }

    private fun <T> List<Result<Pair<String, T>>>.getByLabel(label: String): T? = this.find { it.getOrNull()?.first == label }?.getOrNull()?.second

    private fun  List<Result<Pair<String, HttpResponse<Buffer>>>>.asJsonArray(label: String): JsonArray? {
        return this.getByLabel(label)?.let {
            // Single-object responses are wrapped in a one-element array so every label maps to a
            // JsonArray.
            if(it.bodyAsString().startsWith('{')) JsonArray().add(it.bodyAsJsonObject())
            else  it.bodyAsJsonArray()

        } ?: run {
            ExUnoLogger.warn("Could not collect $label")
            null
        }
    }

    protected fun JsonObject.expand(parentName: String, key: String, resourceCreator:  (name: String) -> ExUnoResource): List<Pair<String, ExUnoResource>>? {
        // Only string entries of the array become resources, each paired with the parent name;
        // null when the key is absent.
        return  this.getJsonArray(key)?.filterIsInstance<String>()?.map { resourceCreator(it) }?.map { parentName to it }
    }

}
