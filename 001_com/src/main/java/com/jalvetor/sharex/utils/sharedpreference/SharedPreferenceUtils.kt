/*
 * Wraps one java.util.prefs node for the current user behind typed read and write calls keyed by
 * string, and all of those calls share that node. Primitive values map directly onto the matching
 * Preferences getters and putters, and each read falls back to a default the caller supplies. A
 * string set is stored as one JSON list string and decoded back into a set when read. Passing null
 * to the string or set writer removes the key rather than storing anything.
 */
package com.jalvetor.sharex.utils.sharedpreference

import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object SharedPreferenceUtils {
    private const val NODE_NAME = "com.jalvetor.sharex"
    /**
     * The node is opened lazily, so the user preference node is only looked up or created on first
     * access.
     */
    private val preferences by lazy { Preferences.userRoot().node(NODE_NAME) }

    // String sets are stored as a JSON list in a single preference value
    private val stringListSerializer = ListSerializer(String.serializer())

    fun writeString(
        key: String,
        value: String?,
    ) {
        if (value == null) {
            preferences.remove(key)
        } else {
            preferences.put(key, value)
        }
    }

    fun readString(
        key: String,
        defaultValue: String? = null,
    ): String? = preferences.get(key, defaultValue)

    fun writeInt(
        key: String,
        value: Int,
    ) {
        preferences.putInt(key, value)
    }

    fun readInt(
        key: String,
        defaultValue: Int = 0,
    ): Int = preferences.getInt(key, defaultValue)

    fun writeLong(
        key: String,
        value: Long,
    ) {
        preferences.putLong(key, value)
    }

    fun readLong(
        key: String,
        defaultValue: Long = 0L,
    ): Long = preferences.getLong(key, defaultValue)

    fun writeFloat(
        key: String,
        value: Float,
    ) {
        preferences.putFloat(key, value)
    }

    fun readFloat(
        key: String,
        defaultValue: Float = 0f,
    ): Float = preferences.getFloat(key, defaultValue)

    fun writeBoolean(
        key: String,
        value: Boolean,
    ) {
        preferences.putBoolean(key, value)
    }

    fun readBoolean(
        key: String,
        defaultValue: Boolean = false,
    ): Boolean = preferences.getBoolean(key, defaultValue)

    fun writeStringSet(
        key: String,
        value: Set<String>?,
    ) {
        if (value == null) {
            preferences.remove(key)
        } else {
            // List order follows the set's iteration order, so setOf("a", "b") is stored as
            // ["a","b"].
            val json = Json.encodeToString(stringListSerializer, value.toList())
            preferences.put(key, json)
        }
    }

    /**
     * Returns defaultValue both when the key is absent and when the stored text does not decode as
     * a JSON list of strings, such as a plain value written by writeString.
     */
    fun readStringSet(
        key: String,
        defaultValue: Set<String>? = null,
    ): Set<String>? =
        preferences.get(key, null)?.let { storedValue ->
            runCatching {
                Json
                    .decodeFromString(stringListSerializer, storedValue)
                    .toSet()
            }.getOrElse { defaultValue }
        } ?: defaultValue

    /**
     * Any stored type counts, because the Preferences store keeps every value as a string.
     */
    fun contains(key: String): Boolean = preferences.get(key, null) != null

    fun remove(key: String) {
        preferences.remove(key)
    }

    /**
     * Removes every key in this node, and a BackingStoreException is swallowed so the call still
     * returns normally.
     */
    fun clear() {
        try {
            preferences.clear()
        } catch (_: BackingStoreException) {
            // Ignore backing store errors when clearing
        }
    }
}
