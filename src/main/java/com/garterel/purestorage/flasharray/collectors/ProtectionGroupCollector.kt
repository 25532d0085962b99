/*
 * Turns protection group query results into resources: collect fetches the plain, space and
 * snapshot results, builds one resource per named group with its metrics and snapshot count, then
 * links each group to its member host groups, hosts or volumes, and finally adds calculated
 * metrics. Relationship building looks up the group resources already in the collection result, so
 * createResources must run before createRelationships.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.common.addCalculatedMetrics
import com.garterel.purestorage.flasharray.definitions.ProtectionGroupDefinition
import com.vmware.kotluno.Timer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

object ProtectionGroupCollector : Collector() {
    override val queries = Queries(Endpoint.PROTECTION_GROUP, QueryType.SPACE, QueryType.SNAPSHOTS)

    override fun collect(collectionResult: ExUnoCollectionResult) {
        val protectionGroups = get(Endpoint.PROTECTION_GROUP)
        val spaceInfo = get(Endpoint.PROTECTION_GROUP, QueryType.SPACE)
        val snapshotInfo = get(Endpoint.PROTECTION_GROUP, QueryType.SNAPSHOTS)
        // createResources gets a deep copy, so whatever flattenData and mergeArrays do to its
        // objects never reaches the array that createRelationships reads afterwards.
        protectionGroups.copy().also {
            createResources(it, spaceInfo, snapshotInfo, collectionResult)
        }

        createRelationships(protectionGroups, collectionResult)

        collectionResult.addCalculatedMetrics(ProtectionGroupDefinition.definition)
    }


    fun createResources(protectionGroups: JsonArray, space: JsonArray, snapshots: JsonArray, collectionResult: ExUnoCollectionResult) = Timer.measure("Creating protection group resources") {

        // Entries that are not JSON objects are dropped here, and entries without a name are
        // skipped in the loop below.
        val protectionGroupList = protectionGroups.mapNotNull { it as? JsonObject }
        val snapMap = getSnapshotCounts(snapshots)

        flattenData(protectionGroupList)

        mergeArrays(protectionGroupList, listOf("Space" to space))

        protectionGroupList.forEach { protectionGroup ->
            val resourceId = protectionGroup.getString("name") ?: return@forEach
            val resource = createProtectionGroup(resourceId)

            resource.addMetrics(getMetrics(ProtectionGroupDefinition.definition.nonKeyDefinitions, protectionGroup))
            // The snapshot count metric is added only when the snapshot map has an entry under
            // this group's name.
            snapMap[resourceId]?.let { resource.addMetric(ProtectionGroupDefinition.definition.getMetricDefinition("snapshot_count").toMetric(it)) }

            collectionResult.addResource(resource)
        }
    }

    @Throws(ExUnoException::class)
    fun createProtectionGroup(name: String): ExUnoResource {
        return ProtectionGroupDefinition.definition.toResource(name, listOf(
                ProtectionGroupDefinition.definition.toMetric("name", name)
        ))
    }

    /**
     * Any exception while building relationships is logged and swallowed, so collect still goes on
     * to add the calculated metrics.
     */
    fun createRelationships(relationships: JsonArray, collectionResult: ExUnoCollectionResult) = try {

        // Children come from the first member list present: host groups, then hosts, then volumes
        val relationshipsByProtectionGroup: Map<String, List<ExUnoResource>> = relationships.mapNotNull { it as? JsonObject }.flatMap { pgroupResource ->
            pgroupResource.getString("name")?.let { pgroupName ->
                pgroupResource.expand(pgroupName, "hgroups", HostGroupCollector::createHostGroup)
                        ?: pgroupResource.expand(pgroupName, "hosts", HostCollector::createHost)
                        ?: pgroupResource.expand(pgroupName, "volumes", VolumeCollector::createVolume)
            } ?: emptyList()
        }.groupBy({ it.first }, { it.second })

        // Only groups already added as resources get links, and a group with no member entry is
        // skipped. Each child missing from the result is added before any parent-child link is
        // made.
        collectionResult.getResourcesOfType(ProtectionGroupDefinition.definition.type).forEach { protectionGroup ->
            relationshipsByProtectionGroup.get(protectionGroup.name)?.onEach { child ->
                if (!collectionResult.hasResource(child.uniqueId))
                    collectionResult.addResource(child)

            }?.forEach {
                collectionResult.addParentChildRelationship(protectionGroup, it)
            } ?: return@forEach
        }

    } catch (e: Exception) {
        ExUnoLogger.error(e.message, e)
    }
}
