package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import kotlin.math.roundToLong
import net.objecthunter.exp4j.Expression
import net.objecthunter.exp4j.ExpressionBuilder
import net.objecthunter.exp4j.function.Functions

/**
 * Adds all calculated metrics onto resources of type [definition].type for all resources with the
 * provided [ExUnoCollectionResult], if a calculation is defined for that metric.
 *
 * @param definition :    The definition of resource for which calculated metrics should be computed.
 */
fun ExUnoCollectionResult.addCalculatedMetrics(definition: ResourceDefinition)
{
    try {
        // Only definitions carrying "expression" metadata take part; each is parsed once here and
        // reused for every resource of the type.
        val expressionDefinitions: List<Pair<IMetricDefinition, Expression>> = definition.nonKeyDefinitions
                .filter { it.getMetadata("expression") != null }
                .map { metricDef ->
                    // Get a list of operand variables from the expression, but don't hold on to duplicates
                    val expressionIdentifiers = hashSetOf<String>()
                    "[a-zA-Z][a-zA-Z0-9_]*+".toRegex().findAll(metricDef.getMetadata<String>("expression")).forEach {
                        // Built-in function names such as sin are not variables, and exp4j refuses them as such.
                        if (Functions.getBuiltinFunction(it.value) == null) expressionIdentifiers.add(it.value)
                    }

                    metricDef to ExpressionBuilder(metricDef.getMetadata<String>("expression"))
                            .variables(expressionIdentifiers)
                            .build()
                }

        // Any exception from parsing an expression escapes to the outer catch, so one bad
        // expression stops calculated metrics for all resources of this type.
        for (resource in getResourcesOfType(definition.type)) {
            metrics@ for ((metricDef, expression) in expressionDefinitions) {
                // Try filling in the expression with this resource's values and skip the metric if any fails
                for (variable in expression.variableNames) {
                    // The same Expression is shared across resources, so every variable must be
                    // set here; a missing one skips the metric instead of leaving the previous
                    // resource's value in place.
                    val value = resource.getMetricNumberValue(variable)?.toDouble()
                    if (value == null) {
                        ExUnoLogger.debug("Unable to calculate ${metricDef.type} for ${definition.typeLabel} resource "
                                + "${resource.name}: $variable could not be parsed as a number.")

                        // Skip this metric for this resource
                        continue@metrics
                    }
                    expression.setVariable(variable, value)
                }

                // Computed metric created
                try {
                    when (metricDef.dataType) {
                        // The cast assumes every resource of the type is an ExUnoResource; a
                        // failed cast is caught below and only that metric is skipped.
                        ExUnoDataType.FLOAT -> (resource as ExUnoResource).addMetric(definition.toMetric(metricDef.type, expression.evaluate()))
                        // Counters and integers round half up, so a result of 2.5 is stored as 3;
                        // NaN makes roundToLong throw, and the metric is skipped.
                        ExUnoDataType.COUNTER, ExUnoDataType.INTEGER -> (resource as ExUnoResource).addMetric(definition.toMetric(metricDef.type, expression.evaluate().roundToLong()))
                        else -> ExUnoLogger.debug("Unsupported data type for calculated metric: ${metricDef.dataType}.")
                    }
                }
                catch (exception: Exception) {
                    // Log any exceptions that occur while performing the operation and continue
                    ExUnoLogger.debug("Calculation will not be performed for metric ${metricDef.type} on ${definition.typeLabel} resource "
                            + "${resource.name}. Reason: ${exception.message}")
                }
            }
        }
    }
    catch (e: Exception) {
        ExUnoLogger.debug(e.message, e)
    }
}

/**
 * Reads the metadata value under [key] as a [T].
 */
@Suppress("UNCHECKED_CAST")
private fun <T> IMetricDefinition.getMetadata(key: String): T = metadataMap[key] as T
