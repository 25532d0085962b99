package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.purestorage.flasharray.common.Jason
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

/**
 * This method will return a list of either one or zero metric for every [IMetricDefinition] provided.
 * If the [IMetricDefinition] has metadata key "json_key" then we will extract the metric value
 * from the [json] JSON and create an [ExUnoMetric].
 * However, if the metadata key does not exist we will just drop the metric definition.
 */
fun getMetrics(metricDefinitions:List<IMetricDefinition>, json: JsonObject): List<ExUnoMetric> =
        metricDefinitions
                .mapNotNull { def ->
                    def.getMetadata("json_key")?.let { jsonKey ->
                        extractMetric(def, json, jsonKey)
                    }
                }

/**
 * Only Jason.Exception is caught and turned into a dropped metric; any other exception propagates
 * to the caller of getMetrics.
 */
private fun extractMetric(metricDef: IMetricDefinition, json: JsonObject, jsonKey: String): ExUnoMetric? {
    return try {
        val metric = makeMetric(metricDef, json, jsonKey)
        // Post-processing runs only after a metric was built, so a failed lookup never reaches the
        // unit conversion.
        postProcessMetric(metricDef, metric)
    } catch (e: Jason.Exception) {
        ExUnoLogger.debug("Could not create metric ${metricDef.type}: ${e.message}")
        null
    }
}

private fun makeMetric(metricDef: IMetricDefinition, json: JsonObject, jsonKey: String): ExUnoMetric =
        when (metricDef.dataType) {
        ExUnoDataType.FLOAT -> {
            // Dotted or nested lookup rules come from Jason.digNullable; a present key holding
            // JSON null is treated the same as a missing key.
            when (val value = Jason.digNullable(json, jsonKey)) {
                is Number -> metricDef.toMetric(value.toDouble())
                null -> throw (Jason.NullValueException(jsonKey))
                else -> throw (Jason.UnexpectedTypeException(jsonKey, value, Number::class.toString()))
            }
        }
        ExUnoDataType.INTEGER -> {
            when (val value = Jason.digNullable(json, jsonKey)) {
                is Number -> metricDef.toMetric(value.toLong())
                null -> throw (Jason.NullValueException(jsonKey))
                else -> throw (Jason.UnexpectedTypeException(jsonKey, value, Number::class.toString()))
            }
        }
        ExUnoDataType.COUNTER -> {
            when (val value = Jason.digNullable(json, jsonKey)) {
                is Number -> metricDef.toMetric(value.toLong())
                null -> throw (Jason.NullValueException(jsonKey))
                else -> throw (Jason.UnexpectedTypeException(jsonKey, value, Number::class.toString()))
            }
        }
        ExUnoDataType.BOOLEAN -> {
            when (val value = Jason.digNullable(json, jsonKey)) {
                is Boolean -> metricDef.toMetric(value)
                null -> throw (Jason.NullValueException(jsonKey))
                else -> throw (Jason.UnexpectedTypeException(jsonKey, value, Boolean::class.toString()))
            }
        }
        ExUnoDataType.STRING -> {
            when (val value = Jason.digNullable(json, jsonKey)) {
                is String -> metricDef.toMetric(value)
                null -> throw (Jason.NullValueException(jsonKey))
                else -> throw (Jason.UnexpectedTypeException(jsonKey, value, String::class.toString()))
            }
        }
        else -> {
            when (val value = Jason.digNullable(json, jsonKey)) {
                is String -> metricDef.toMetric(value)
                null -> throw (Jason.NullValueException(jsonKey))
                else -> throw (Jason.UnexpectedTypeException(jsonKey, value, String::class.toString()))
            }
        }
    }

private fun postProcessMetric(definition: IMetricDefinition, metric: ExUnoMetric?): ExUnoMetric? {
    return when {
        metric == null || metric.doubleValue == null -> metric
        // Only metrics that carry a double value reach this branch; integer, counter, boolean and
        // string metrics are returned unchanged because the null check above runs first.
        definition.getMetadata("convert_bytes_to_kibibytes") == "true" -> {
            // Divides by 1024 once, so 2048 bytes become 2.0 kibibytes; the value stays a double
            // even when the input was whole.
            metric.value = metric.doubleValue!! / 1024
            metric
        }
        else -> metric
    }
}

/**
 * @param [array] the list of JsonObjects to merge into
 * @param [arraysToMerge] a list of pairs where the first is the endpoint name,
 * and the second is the json array.
 * @param [commonKey] specifies which key to use to match up the
 * entries in the two arrays.
 * WARNING! Values from arraysToMerge may override existing key
 * entries in array.
 */
fun mergeArrays(array: List<JsonObject>, arraysToMerge: List<Pair<String, JsonArray>>, commonKey: String = "name") {
    for (arrayData in array) {
        // Objects without the common key cannot be matched against any endpoint, so they are left
        // untouched rather than reported.
        val objectName = arrayData.getString(commonKey) ?: continue

        // A missing match for one endpoint is logged and does not stop merging the remaining
        // endpoints for this object.
        for (endpointData in arraysToMerge) {
            try {
                // Check to see if endpoint response did not have any data to begin with
                if (endpointData.second.size() > 0) {
                    // Only the first object whose commonKey matches is merged; later duplicates in
                    // the same response are ignored, and non-object entries are skipped.
                    val matchingArrayData = endpointData.second
                        .filterIsInstance<JsonObject>()
                        .first { it.getString(commonKey) == objectName }
                    // mergeIn overwrites keys already present on arrayData, and each endpoint is
                    // merged in list order, so a later endpoint wins on a shared key.
                    arrayData.mergeIn(
                        matchingArrayData
                    )
                } else {
                    //log warn endpoint array was empty
                    ExUnoLogger.warn("Metrics from endpoint ${endpointData.first} could not be collected because no data from that endpoint was found.")
                }
            } catch (e: NoSuchElementException) {
                //log warn missing data
                ExUnoLogger.warn("Metrics from endpoint ${endpointData.first} could not be collected because there was no entry for resource $objectName in the response.")
            }
        }
    }
}

/**
 * Converts all JsonArrays in a list of JsonObjects into comma-delimited Strings
 */
fun flattenData(jsonObjects: List<JsonObject>) {
    // Arrays holding non-string items lose those items, and an array with no strings becomes an
    // empty string rather than being removed.
    jsonObjects.forEach { jsonObject ->
        jsonObject.forEach { entry ->
            val value = entry.value
            (value as? JsonArray)?.list
                ?.filterIsInstance<String>()
                ?.joinToString(",")
                ?.let { joinedString ->
                    jsonObject.put(entry.key, joinedString)
                }
        }
    }
}

/**
 * Transforms a JsonArray into a map, keyed on the object's "source"
 * and whose value is the number of entries for each source
 */
fun getSnapshotCounts(snapshots: JsonArray): Map<String, Int> =
    snapshots
        .filterIsInstance<JsonObject>()
        .groupingBy { it.getString("source") }
        .eachCount()
