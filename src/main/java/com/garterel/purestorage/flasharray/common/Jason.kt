package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.logging.ExUnoLogger
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

/**
 * Utility for dissecting [JsonObject]s into data values. The methods specify a _path_ to traverse, which
 * lists sequential keys delimited by [SEPARATOR].
 *
 * For example:
 *
 * ```
 * val exampleObj = JsonObject("{ \"arr\": [ {\"a\": \"apple\"}, {\"b\": \"banana\"} ], \"c\": \"pear\" }")
 *
 * // returns "apple"
 * val a =
 * Jason.dig(
 *     exampleObj,
 *     "arr|a=apple") // find the object in JsonArray "arr" where "a" == "apple"
 *         .let { (it as JsonObject)["a"] }
 *
 * val b = Jason.dig(exampleObj, "arr|b=pear") // fails
 *
 * // returns "pear"
 * val c = Jason.dig(exampleObj, "c")
 * ```
 */
object Jason
{

    // Keys containing "|" cannot be reached, since the path is split on it first.
    const val SEPARATOR = "|"
    // Splitting uses limit 2, so an expected value may itself contain "="; "a=b=c" matches key a
    // against "b=c".
    const val KEY_VALUE_SEPARATOR = "="

    /**
     * Returns the value at [path] within [obj] as instance of [T].
     *
     * @throws [UnexpectedTypeException] if the found value is not an instance of [T].
     */
    inline fun <reified T : Any> digForType(obj: JsonObject, path: String): T =
        digNullable(obj, path).let { it as? T ?: when (it) {
            // A present but null value is reported as null, not as a type mismatch.
            null -> throw NullValueException(path)
            else -> throw UnexpectedTypeException(path, it, T::class.toString())
        }}

    /**
     * Returns the value at [path] within [obj].
     *
     * @throws [MissingKeyException] if a key along the path is not found.
     */
    fun digNullable(obj: Any, path: String): Any? {
        val components = path.split(SEPARATOR)
        // String.split always yields at least one element, so an empty path becomes a single empty
        // key and fails as a missing key rather than here.
        if (components.isEmpty()) throw EmptyPathException(path)

        var finder = obj
        for (i in components.indices) finder = finder.safeGetValue(components, i)
        return finder
    }

    fun dig(obj: JsonObject, path: String): Any {
        return digNullable(obj, path) ?: throw NullValueException(path)
    }

    private fun Any.safeGetValue(components: List<String>, i: Int): Any = when (this) {
        is JsonObject -> this.safeGetValue(components, i) ?: throw NullValueException(components.toPath(i))
        is JsonArray  -> this.safeGetValue(components, i) ?: throw NullValueException(components.toPath(i))
        else          -> throw UnexpectedTypeException(
                components.toPath(i),
                this,
                JsonObject::class.toString())
    }

    private fun JsonObject.safeGetValue(components: List<String>, i: Int): Any? =
        components[i].let {
            // containsKey is checked before reading, so an absent key throws MissingKeyException
            // while a key mapped to null is caught as null by the caller.
            if (this.containsKey(it)) this.getValue(it)
            else throw MissingKeyException(components.toPath(i))
        }

    private fun JsonArray.safeGetValue(components: List<String>, i: Int): Any? {
        // A component without "=" fails destructuring with an index exception, which is not one of
        // the Jason exceptions.
        val (key, value) = components[i].split(KEY_VALUE_SEPARATOR, limit = 2)
        // The first element whose nested path stringifies to the value wins; elements without that
        // path are skipped, and no match gives null, reported as NullValueException for this path.
        return this.firstOrNull { item ->
            try { digNullable(item, key).toString().equals(value, ignoreCase = true) } catch (e: Exception) { false }
        }
    }

    private fun List<String>.toPath(i: Int): String {
        // Rebuilds the path up to and including component i for error messages, e.g. ["a","b","c"]
        // with i = 1 gives "a|b".
        return subList(0, i + 1).joinToString(SEPARATOR)
    }

    // Extends Throwable directly, so catch blocks for kotlin.Exception do not intercept these
    // errors.
    open class Exception(message: String? = null): Throwable(message)
    class EmptyPathException(path: String):
            Exception("JSON path does not contain any components: $path")
    class UnexpectedTypeException(path: String, value: Any, expectedType: String):
            Exception("Unexpected type ${value::class} for JSON value at path \"$path\""
                    + "; expected $expectedType: $value")
    class MissingKeyException(path: String):
            Exception("Missing key in JSON object at path \"$path\"")
    class NullValueException(path: String):
            Exception("Value in JSON object is null at path \"$path\"")
    }

/**
 * Extension method that reads the value at [path] in this [JsonObject] and requires it to be of type [T].
 */
internal inline fun <reified T : Any> JsonObject.digForType(path: String): T {
    // A present value of the wrong type throws instead of being cast, so callers never receive a
    // mismatched value.
    return when (val value = Jason.digNullable(this, path)) {
        is T -> value
        // Null is handled separately from a wrong type, so a missing path reports as a null value
        // rather than a type mismatch.
        null -> throw Jason.NullValueException(path)
        else -> throw Jason.UnexpectedTypeException(path, value, T::class.toString())
    }
}

/**
 * Iterates the first top level [JsonArray] found after applying the [path] to this [JsonObject]. If no elements are found or there is an error, the [body] block is skipped
 * @param path The JSON Path of the array to read
 * @param body The function to be executed on each object in the found [JsonArray]
 */
internal fun JsonObject.forEachAsObj(path: String, body: (JsonObject) -> Unit) {
    try {
        val value = Jason.digNullable(this, path)
        when (value) {
            is JsonArray -> {
                // Array elements that are not objects are dropped silently, so a mixed array
                // yields only its object entries.
                value.mapNotNull { it as? JsonObject }.forEach(body)
            }
            null -> throw Jason.NullValueException(path)
            else -> throw Jason.UnexpectedTypeException(path, value, JsonArray::class.toString())
        }
    } catch (e: Jason.Exception) {
        // Missing or mistyped paths are logged at debug level and the body runs zero times; no
        // exception reaches the caller.
        ExUnoLogger.debug(e.message)
    }
}

/**
 * Maps each top level object from the first [JsonArray] found after applying the JSON [path] to this [JsonObject]. If no elements are found or there is an error, a empty list will be 
 * returned
 * @param path The JSON Path of the [JsonArray] to be mapped
 * @param body A function to transform the objects from the [JsonArray] into a different value.
 * @return A list of the objects generated by [body]
 */
internal fun <T> JsonObject.mapNotNullAsObj(path: String, body: (JsonObject) -> T?): List<T> {
    return try {
        val value = Jason.digNullable(this, path)
        when (value) {
            is JsonArray -> {
                // Non-object elements are skipped first, then any null result from the body is
                // discarded, so the list can be shorter than the array.
                value.mapNotNull { it as? JsonObject }.mapNotNull(body)
            }
            null -> throw Jason.NullValueException(path)
            else -> throw Jason.UnexpectedTypeException(path, value, JsonArray::class.toString())
        }
    } catch (e: Jason.Exception) {
        ExUnoLogger.debug(e.message)
        // Any path or type error yields an empty list, the same as an empty array.
        emptyList()
    }
}
