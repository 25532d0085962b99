package com.garterel.purestorage.flasharray.common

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
        // The first element whose nested path stringifies to the value wins; no match gives null,
        // reported as NullValueException for this path.
        return this.firstOrNull { item ->
            digNullable(item, key).toString().equals(value, ignoreCase = true)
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
