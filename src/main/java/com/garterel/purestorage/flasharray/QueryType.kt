/*
 * Each constant holds the fixed query parameters that select a variant of a request, for example
 * SPACE adds space=true.
 */
package com.garterel.purestorage.flasharray

import com.garterel.vertxuno.QueryParam

enum class QueryType(val parameters: List<QueryParam>) {
    MONITOR(listOf(QueryParam("action", "monitor"))),
    SPACE(listOf(QueryParam("space", "true"))),
    CONNECTIONS(listOf(QueryParam("connect", "true"))),
    OPEN(listOf(QueryParam("open", "true"))),
    SNAPSHOTS(listOf(QueryParam("snap", "true")))
}
