/*
 * Counts source resources whose string metric named sourceMetricType equals sourceMetricValue,
 * ignoring case, and returns that count as a Double.
 */
package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.IResource

class CountWithValueMetricDefinition(sourceResourceType: String,
                                          private val sourceMetricType: String,
                                          private val sourceMetricValue: String,
                                          definition: IMetricDefinition):
        AggregateMetricDefinition(sourceResourceType, definition)
{

    /**
     * Example: values "Up", "UP" and "Down" compared against "up" give 2.0; a null metric value
     * never matches the non-null target.
     */
    override fun compute(sources: List<IResource>): Double     = sources.filter { it.getMetricStringValue(sourceMetricType).equals(sourceMetricValue, ignoreCase = true)}.size.toDouble()
}
