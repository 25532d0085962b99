/*
 * Base for roll-up operations: subclasses compute one number from the child resources, and
 * computeMetric converts it to the definition's data type and wraps it as at most one metric.
 */
package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource

sealed class AggregateMetricDefinition(val sourceResourceType: String, val definition: IMetricDefinition) {
    fun computeMetric(sourceResources: List<IResource>): List<IMetric> {
        // FLOAT yields a Double; INTEGER and COUNTER use toLong, which truncates, so an average of
        // 2.5 becomes 2. Any other data type logs a warning and yields no metric.
        val result: Number? = when (definition.dataType) {
            ExUnoDataType.FLOAT -> compute(sourceResources)?.toDouble()
            ExUnoDataType.INTEGER, ExUnoDataType.COUNTER -> compute(sourceResources)?.toLong()
            else -> {
                ExUnoLogger.warn("Cannot aggregate '${definition.type}' to a ${definition.dataType} data type")
                null
            }
        }
        return result?.let { listOf(definition.toMetric(it)) } ?: emptyList()
    }

    /**
     * Null means there is no value, so no metric is attached.
     */
    protected abstract fun compute(sources: List<IResource>): Number?

    protected fun getValues(resources: List<IResource>, sourceMetricType: String): List<Double> {
        return resources
            .filterNotNull()
            .mapNotNull { it.getMetric(sourceMetricType)?.doubleValue }
    }
}
