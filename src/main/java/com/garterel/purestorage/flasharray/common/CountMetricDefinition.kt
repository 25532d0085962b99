/*
 * Counts source resources: compute ignores their metrics and returns the list size as a Double, so
 * an empty list gives 0.0.
 */
package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.IResource

class CountMetricDefinition(sourceResourceType: String, definition: IMetricDefinition):
        AggregateMetricDefinition(sourceResourceType, definition)
{

    override fun compute(sources: List<IResource>): Double     = sources.size.toDouble()
}
