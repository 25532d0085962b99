package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.IResource

/**
 * A computation that returns a sum of values for a metric type [sourceMetricType] present in each of the [sources] resources
 * in the list or null if the specified metric type is not present on all resources
 */
class SumIfAllPresentMetricDefinition(sourceResourceType: String,
                                      private val sourceMetricType: String,
                                      definition: IMetricDefinition)
    : AggregateMetricDefinition(sourceResourceType, definition) {
    override fun compute(sources: List<IResource>): Number? {
        val values = getValues(sources, sourceMetricType)
        // The sum is returned only when every source supplied a value; with 3 sources and 2 values
        // the result is null, and no sources also gives null.
        return values.takeIf { it.isNotEmpty() && it.size == sources.size }?.sum()
    }
}
