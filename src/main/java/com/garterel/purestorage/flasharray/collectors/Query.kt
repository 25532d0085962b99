/*
 * Describes one request to an endpoint, optionally narrowed by a query type. It carries that
 * type's parameters, or none when no type is given.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.vertxuno.QueryParam

class Query(val endpoint: Endpoint, type: QueryType? = null, val required:  Boolean = false) {
    val label: String = "$endpoint/$type"
    val parameters: List<QueryParam> = type?.parameters ?: listOf()
}
