package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Reads JSON text and the plain values of a JSON object's keys. */
object JsonUtil {
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Null for a non-object, a missing key, or a key holding an array or object.
     */
    private fun value(json: JsonElement?, key: String): JsonPrimitive? =
        (json as? JsonObject)?.get(key) as? JsonPrimitive

    /** The key's number, or [default] when the key is missing or not a whole number. */
    @JvmStatic
    fun getLong(json: JsonElement?, key: String, default: Long): Long = value(json, key)?.longOrNull ?: default

    /** The key's text, or null when the key is missing or null. */
    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = value(json, key)?.contentOrNull
}
