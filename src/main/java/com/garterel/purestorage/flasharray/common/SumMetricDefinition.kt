package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.IResource

/**
 * A computation that returns a sum of values for a metric type [sourceMetricType] present in the [sources] resources
 * contained in the list
 */
class SumMetricDefinition(sourceResourceType: String,
                          private val sourceMetricType: String,
                          definition: IMetricDefinition)
    : AggregateMetricDefinition(sourceResourceType, definition) {
    /**
     * Sources lacking the metric are simply skipped, so the total covers only the values present,
     * and no values sums to zero.
     */
    override fun compute(sources: List<IResource>) = getValues(sources, sourceMetricType).sum()
}
