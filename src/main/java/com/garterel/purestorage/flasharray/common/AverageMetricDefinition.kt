/*
 * Averages a source metric over the child resources that report it, returning null when none do.
 */
package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.IResource

class AverageMetricDefinition(sourceResourceType: String,
                              private val sourceMetricType: String,
                              definition: IMetricDefinition
) : AggregateMetricDefinition(sourceResourceType, definition) {
    override fun compute(sources: List<IResource>): Double? {
        val values = getValues(sources, sourceMetricType)
        // The divisor counts only values actually present: 4.0 and 6.0 from three children, one
        // missing, give 5.0, not 3.33.
        return if (values.isEmpty()) null else values.sum() / values.size
    }
}
