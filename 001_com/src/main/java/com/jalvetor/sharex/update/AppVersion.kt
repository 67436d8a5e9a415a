package com.jalvetor.sharex.update

/**
 * A dotted numeric version name such as "3.1.5", compared part by part; a missing part counts
 * as 0, so "3.1" equals "3.1.0" in order. [toString] gives the dotted form back.
 */
class AppVersion private constructor(private val parts: List<Int>) : Comparable<AppVersion> {

    override fun compareTo(other: AppVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            // Example: "3.1" against "3.1.2" compares 0 with 2 at index 2, so it is lower.
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        /** Null for a null or blank name, or any part that is not a plain non-negative number. */
        fun parseOrNull(value: String?): AppVersion? {
            val parts = value?.trim()?.takeIf { it.isNotEmpty() }?.split('.') ?: return null
            // "3..1", "3.x" and "3.-1" all give null; the return exits parseOrNull itself. "03.1"
            // prints back as "3.1".
            return AppVersion(parts.map { part -> part.toIntOrNull()?.takeIf { it >= 0 } ?: return null })
        }
    }
}
