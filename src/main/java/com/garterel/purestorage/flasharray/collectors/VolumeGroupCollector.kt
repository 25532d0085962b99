/*
 * Builds volume group resources from three query results: the base list and its monitor and space
 * arrays. collect reads all three and hands a copy of the base list, with the monitor and space
 * arrays, to createResources. That method turns each named entry into a resource with metrics.
 * createRelationships then reads the base list itself to attach volumes to those groups. The order
 * matters, because relationships look up the group resources that were already added by type.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.common.addCalculatedMetrics
import com.garterel.purestorage.flasharray.definitions.VolumeGroupDefinition
import com.vmware.kotluno.Timer

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

object VolumeGroupCollector : Collector() {

    override val queries: Queries =
            Queries(Endpoint.VOLUME_GROUP, QueryType.MONITOR, QueryType.SPACE)

    override fun collect(collectionResult: ExUnoCollectionResult) {
        val groupData = get(Endpoint.VOLUME_GROUP)
        val monitorData = get(Endpoint.VOLUME_GROUP, QueryType.MONITOR)
        val spaceData = get(Endpoint.VOLUME_GROUP, QueryType.SPACE)
        // Vert.x copy() is deep, so whatever mergeArrays does to the entries never reaches the
        // array that createRelationships reads.
        val groupCopy = groupData.copy()
        createResources(groupCopy, monitorData, spaceData, collectionResult)
        createRelationships(groupData, collectionResult)
        // Runs last, so the calculated metrics see every resource and relationship added above.
        collectionResult.addCalculatedMetrics(VolumeGroupDefinition.definition)
    }

    fun createResources(base: JsonArray, monitor: JsonArray, space: JsonArray, collectionResult: ExUnoCollectionResult) {
        Timer.measure("Creating volume group resources") {
            val volumeGroupsList = base.mapNotNull { it as? JsonObject }
            mergeArrays(volumeGroupsList, listOf("Monitor" to monitor, "Space" to space))
            volumeGroupsList.forEach { volumeGroupInfo ->
                val name = volumeGroupInfo.getString("name") ?: return@forEach
                val volumeGroup = createVolumeGroup(name)
                val definitions = VolumeGroupDefinition.definition.nonKeyDefinitions
                volumeGroup.addMetrics(getMetrics(definitions, volumeGroupInfo))
                collectionResult.addResource(volumeGroup)
            }
        }
    }

    private fun createVolumeGroup(name: String): ExUnoResource {
        // The group name is both the key metric's value and the resource name, which
        // createRelationships later matches on.
        val key = VolumeGroupDefinition.definition.toMetric("name", name)
        val volumeGroup = VolumeGroupDefinition.definition.toResource(name, listOf(key))
        return volumeGroup
    }

    fun createRelationships(relationships: JsonArray, collectionResult: ExUnoCollectionResult) {
        try {
            // Pairs from expand are grouped by their first element. For example, group "g1" with
            // two volumes becomes "g1" -> [v1, v2].
            val volumeGroupRelationships = relationships.mapNotNull { it as? JsonObject }
                    .flatMap { volumeGroupInfo ->
                        volumeGroupInfo.getString("name")?.let { volumeGroupName ->
                            volumeGroupInfo.expand(volumeGroupName, "volumes", VolumeCollector::createVolume)
                        } ?: emptyList()
                    }
                    .groupBy({ it.first }, { it.second })

            // Only groups that createResources added can get children. Map entries for any other
            // name are ignored.
            collectionResult.getResourcesOfType(VolumeGroupDefinition.definition.type)
                    .asSequence()
                    .forEach { volumeGroup ->
                        val volumes = volumeGroupRelationships[volumeGroup.name] ?: return@forEach
                        // Volumes already present, for example from VolumeCollector, are not added
                        // twice.
                        volumes.asSequence().filter { collectionResult.hasResource(it.uniqueId).not() }.forEach { collectionResult.addResource(it) }
                        volumes.forEach { collectionResult.addParentChildRelationship(volumeGroup, it) }
                    }
        } catch (e: Exception) {
            // One failure stops the remaining links, but resources and links added so far stay in
            // the result.
            ExUnoLogger.error(e.message, e)
        }
    }

}
