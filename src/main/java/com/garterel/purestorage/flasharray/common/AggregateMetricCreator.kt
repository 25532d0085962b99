/*
 * Rolls metric values from child resources up onto every resource of one target type. Each metric
 * definition whose metadata names a roll-up operation becomes an AggregateMetricDefinition, and
 * these are grouped by source resource type. For each target resource, the children of each source
 * type are looked up once through the collection result's relationships and handed to every
 * definition in that group. Definitions with missing or unrecognised settings are logged and
 * skipped, so they add no metric.
 */
package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.IRelationship
import com.garterel.exuno.result.IResource
import com.vmware.kotluno.Timer

/**
 * For a given [definition], generate and attach aggregate metrics on any instances of the target resource.
 *
 * A metric definition's metadata may contain any of the following settings, which specify how to generate aggregate
 * metrics from child resources.
 *
 * roll_up_operation: one of "sum", "sum_if_all_present", "average", "count" or "count_with_value"
 * roll_up_resource: the resource type ID of the child resource
 * roll_up_metric: the metric type ID collected on [roll_up_resource] to roll up (if the operation is "count", this
 *                 setting is ignored)
 * roll_up_metric_value: the value to match on the source metric (only applies if [roll_up_operation] is
 *                       "count_with_value")
 */
fun ExUnoCollectionResult.addAggregateMetrics(definition: ResourceDefinition) {
    // The timer is started before the try so that the finally block completes it even when
    // building or attaching a metric throws.
    val timerId = Timer.capture("Creating aggregate metrics on resource type ${definition.type}")
    try {
        val target = definition.type
        // Grouping by source type means children are fetched once per target and source type. For
        // example, three definitions that all roll up from the same child type cause one
        // relationship lookup per target resource, not three.
        val metricDefinitionsBySource = definition.metricDefinitions
            .mapNotNull { createAggregateDefinition(it) }
            .groupBy { it.sourceResourceType }
        // Only ExUnoResource instances receive metrics, because addMetrics and uniqueId are used
        // on them; other IResource objects of the target type are skipped.
        val resources = this.getResourcesOfType(target).filterIsInstance<ExUnoResource>()
        ExUnoLogger.debug("Found ${resources.size} resources of type $target")
        resources.forEach { targetResource ->
            metricDefinitionsBySource.forEach { (sourceType, definitions) ->
                val sourceResources = getChildResourcesOfType(targetResource, sourceType)
                // computeMetric can return an empty list, and then nothing is added for that
                // definition.
                definitions.forEach { metricDefinition ->
                    targetResource.addMetrics(metricDefinition.computeMetric(sourceResources))
                }
            }
        }
    } finally {
        Timer.complete(timerId)
    }
}

/**
 * Returns null silently when roll_up_operation is absent, which is the case for ordinary metrics.
 * Every other rejection is logged. The metadata values are cast with as String?, so a non-null
 * value that is not a String throws ClassCastException instead of being skipped.
 */
private fun createAggregateDefinition(definition: IMetricDefinition): AggregateMetricDefinition? {
    val operation = definition.metadataMap["roll_up_operation"] as String?
    return if (operation == null) null else {
        val sourceResourceType = definition.metadataMap["roll_up_resource"] as String?
        if (sourceResourceType == null) {
            ExUnoLogger.warn("Metric '${definition.type}' specifies an aggregation operation but no source resource type")
            null
        } else {
            // Both settings are read before the operation is matched, although "count" uses
            // neither of them.
            val sourceMetricType = definition.metadataMap["roll_up_metric"] as String?
            val sourceMetricValue = definition.metadataMap["roll_up_metric_value"] as String?
            when (operation) {
                "sum" ->
                    if (sourceMetricType == null) {
                        ExUnoLogger.warn("Metric '${definition.type}' specifies a sum operation but no source metric type")
                        null
                    } else SumMetricDefinition(sourceResourceType, sourceMetricType, definition)
                "sum_if_all_present" ->
                    if (sourceMetricType == null) {
                        ExUnoLogger.warn("Metric '${definition.type}' specifies a sum operation but no source metric type")
                        null
                    } else SumIfAllPresentMetricDefinition(sourceResourceType, sourceMetricType, definition)
                "average" ->
                    if (sourceMetricType == null) {
                        ExUnoLogger.warn("Metric '${definition.type}' specifies an average operation but no source metric type")
                        null
                    } else AverageMetricDefinition(sourceResourceType, sourceMetricType, definition)
                "count" -> CountMetricDefinition(sourceResourceType, definition)
                "count_with_value" ->
                    if (sourceMetricType == null || sourceMetricValue == null) {
                        // The metric type is checked first, so when both settings are missing only
                        // the metric-type warning is logged.
                        when {
                            sourceMetricType == null -> {
                                ExUnoLogger.warn("Metric '${definition.type}' specifies a count with value operation but no source metric type")
                                null
                            }
                            sourceMetricValue == null -> {
                                ExUnoLogger.warn("Metric '${definition.type}' specifies a count with value operation but no source metric value")
                                null
                            }
                            else -> null
                        }
                    } else CountWithValueMetricDefinition(sourceResourceType, sourceMetricType, sourceMetricValue, definition)
                else -> {
                    ExUnoLogger.warn("Unknown aggregate operation type '$operation' on metric definition '${definition.type}'")
                    null
                }
            }
        }
    }
}

/**
 * Each relationship stores two ids with roles; the id whose role is CHILD is taken, and otherwise
 * the second id is used. Ids that do not resolve through getResourceById are dropped by
 * filterNotNull.
 */
private fun ExUnoCollectionResult.getChildResourcesOfType(parentResource: ExUnoResource, childType: String): List<IResource> {
    return this.getRelationshipsToType(parentResource.uniqueId, childType)
        .map {
            if (it.resourceOneRole == IRelationship.Role.CHILD) {
                it.resourceOneId
            } else {
                it.resourceTwoId
            }
        }
        .map { this.getResourceById(it) }
        .also { ExUnoLogger.debug("Found ${it.size} child resources of parent ${parentResource.uniqueId}") }
        .filterNotNull()
}
