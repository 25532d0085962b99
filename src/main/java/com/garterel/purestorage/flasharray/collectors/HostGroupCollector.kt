/*
 * Collects FlashArray host groups: it fetches the host group list plus its monitor and space
 * stats, builds one resource per named host group with merged metrics, then links each group to
 * its hosts. collect fixes the order: resources come first, because createRelationships only
 * attaches hosts to host group resources already in the result, and calculated metrics come last.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.common.addCalculatedMetrics
import com.garterel.purestorage.flasharray.definitions.HostGroupDefinition
import com.vmware.kotluno.Timer

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

object HostGroupCollector : Collector()
{
    /**
     * These query types match the three get calls in collect.
     */
    override val queries = Queries(Endpoint.HOST_GROUP, QueryType.MONITOR, QueryType.SPACE);

    override fun collect(collectionResult: ExUnoCollectionResult)
    {
        val definition = HostGroupDefinition.definition
        val hostGroups = get(Endpoint.HOST_GROUP)
        val monitorStats = get(Endpoint.HOST_GROUP, QueryType.MONITOR)
        val spaceStats = get(Endpoint.HOST_GROUP, QueryType.SPACE)

        // Resources are built from a copy; the original array is still used for the relationships
        createResources(hostGroups.copy(), monitorStats, spaceStats, collectionResult)
        createRelationships(hostGroups, collectionResult)
        collectionResult.addCalculatedMetrics(definition)
    }

    fun createResources(hostGroups: JsonArray, monitor: JsonArray, space: JsonArray, collectionResult: ExUnoCollectionResult) = Timer.measure("Creating host group resources")
    {
        val hostGroupsList = hostGroups.mapNotNull { it as? JsonObject }
        mergeArrays(hostGroupsList, listOf("Monitor" to monitor, "Space" to space))
        hostGroupsList.forEach()
        {
            // Entries without a name get no resource, so they also get no host relationships
            // later.
            val name = it.getString("name") ?: return@forEach

            createHostGroup(name).apply()
            {
                addMetrics(getMetrics(HostGroupDefinition.definition.nonKeyDefinitions, it))
                collectionResult.addResource(this);
            }
        }
    }

    fun createHostGroup(name: String) : ExUnoResource
    {
        val nameKey = HostGroupDefinition.definition.toMetric("name", name)
        return HostGroupDefinition.definition.toResource(name, listOf(nameKey))
    }

    fun createRelationships(relationships: JsonArray, collectionResult: ExUnoCollectionResult)
    {
        try
        {
            // Entries that are not objects or have no name add nothing. The rest become pairs
            // keyed by the first element, so each key maps to its list of host resources.
            val relationshipsByHostGroup = relationships.mapNotNull { it as? JsonObject }
                .flatMap { relationship ->
                    relationship.getString("name")?.let { name ->
                        relationship.expand(name, "hosts", HostCollector::createHost)
                    } ?: emptyList()
                }
                .groupBy({ it.first }, { it.second })

            collectionResult.getResourcesOfType(HostGroupDefinition.definition.type).forEach()
            { hostGroup ->
                relationshipsByHostGroup[hostGroup.name]?.let { hosts ->
                    hosts.forEach { hostChild ->
                        if (!collectionResult.hasResource(hostChild.uniqueId))
                        {
                            collectionResult.addResource(hostChild)
                        }
                    }
                    // Linking runs after every host of this group has been added.
                    hosts.forEach { child -> collectionResult.addParentChildRelationship(hostGroup, child) }
                }
            }
        }
        catch (e: Exception)
        {
            // The failure is logged and swallowed, so any hosts and links added before it stay in
            // the result.
            ExUnoLogger.error(e.message, e)
        }
    }
}
