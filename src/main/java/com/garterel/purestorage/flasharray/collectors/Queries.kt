/*
 * Groups the queries run against one endpoint under that endpoint's label.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType

class Queries(val label: String, private vararg val queries: Query) {
    /**
     * For PROTECTION_GROUP with SPACE and SNAPSHOTS, this yields a SPACE query, then a SNAPSHOTS
     * query, then a required query with no type.
     */
    constructor(endpoint: Endpoint, vararg queryTypes : QueryType): this(
            label = endpoint.label,
            queries = *(queryTypes.map { Query(endpoint, it) } + Query(endpoint, required = true)).toTypedArray()
    )

    /**
     * The transform is given each Query, in declaration order.
     */
    fun <R> map(transform: (Query) -> R) = queries.map(transform)

}
