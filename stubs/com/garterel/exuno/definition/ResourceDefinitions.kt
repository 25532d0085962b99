// Stand-in for the monitoring framework's resource and result definitions (com.garterel.exuno.definition),
// which no registry serves.
package com.garterel.exuno.definition

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.IMetric

interface IMetricDefinition {
    val type: String
    val dataType: ExUnoDataType
    val metadataMap: Map<String, Any>

    fun getMetadata(key: String): String? = metadataMap[key] as? String
    fun toMetric(value: Any): ExUnoMetric
}

/**
 * A metric, property or key of a resource type; a plain metric of FLOAT type unless set otherwise.
 */
class MetricDefinition(override val type: String, val label: String) : IMetricDefinition {
    override var dataType = ExUnoDataType.FLOAT
        private set
    override val metadataMap = linkedMapOf<String, Any>()
    var isKey = false
        private set
    var isProperty = false
        private set
    var isExternalIdentifier = false
        private set
    var units: ExUnoUnit? = null
        private set
    var category: ExUnoCategory? = null
        private set
    var description: String? = null
        private set
    val tags = mutableListOf<String>()

    fun asKey() = apply { isKey = true }
    fun asProperty() = apply { isProperty = true }
    fun asExternalIdentifier() = apply { isExternalIdentifier = true }
    fun asString() = apply { dataType = ExUnoDataType.STRING }
    fun asFloat() = apply { dataType = ExUnoDataType.FLOAT }
    fun asInteger() = apply { dataType = ExUnoDataType.INTEGER }
    fun withUnits(units: ExUnoUnit) = apply { this.units = units }
    fun withCategory(category: ExUnoCategory) = apply { this.category = category }
    fun withTag(tag: String) = apply { tags += tag }
    fun withDescription(description: String) = apply { this.description = description }
    fun withMetadata(metadata: Map<String, String>) = apply { metadataMap.putAll(metadata) }
    fun withMetadata(key: String, value: String) = apply { metadataMap[key] = value }

    override fun toMetric(value: Any) = ExUnoMetric(type, value)
}

class ResourceDefinition(val type: String, val typeLabel: String) {
    private val definitions = mutableListOf<MetricDefinition>()

    val metricDefinitions: List<IMetricDefinition>
        get() = definitions.toList()
    val nonKeyDefinitions: List<IMetricDefinition>
        get() = definitions.filterNot { it.isKey }

    fun withMetricDefinitions(vararg metricDefinitions: MetricDefinition) = apply { definitions += metricDefinitions }

    fun getMetricDefinition(type: String): IMetricDefinition =
        definitions.find { it.type == type } ?: throw ExUnoException("Resource type '${this.type}' has no metric '$type'.")

    fun toMetric(type: String, value: Any) = getMetricDefinition(type).toMetric(value)
    fun toResource(name: String, keys: List<IMetric>) = ExUnoResource(name, type, keys)
    fun toResource(name: String, key: IMetric) = toResource(name, listOf(key))
}

class RelationshipDefinition(val parentType: String, val childType: String)

interface ICollectionResultDefinition {
    val resourceDefinitions: List<ResourceDefinition>
    val relationshipDefinitions: List<RelationshipDefinition>
}

class CollectionResultDefinition : ICollectionResultDefinition {
    override val resourceDefinitions = mutableListOf<ResourceDefinition>()
    override val relationshipDefinitions = mutableListOf<RelationshipDefinition>()

    fun withResourceDefinitions(vararg definitions: ResourceDefinition) = apply { resourceDefinitions += definitions }
    fun withRelationshipDefinitions(vararg definitions: RelationshipDefinition) = apply { relationshipDefinitions += definitions }
}

class TestResultDefinition(val key: String, val description: String) {
    fun toTestResult(passed: Boolean, message: String? = null) = ExUnoTestResult(key, description, passed, message)
}

interface ITestConnectionResultDefinition {
    val testResultDefinitions: List<TestResultDefinition>
}

class TestConnectionResultDefinition : ITestConnectionResultDefinition {
    override val testResultDefinitions = mutableListOf<TestResultDefinition>()

    fun with(definition: TestResultDefinition) = apply { testResultDefinitions += definition }
}
