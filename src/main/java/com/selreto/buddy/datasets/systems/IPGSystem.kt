/*
 * Holds a named system and its set of certificate strings, with equality and hashing based on id
 * alone.
 */
package com.selreto.buddy.datasets.systems

import com.selreto.buddy.datasets.BuddyObject
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IPGSystem (
    override val id: String, var name: String = "Local",
    val certificates: MutableSet<String> = mutableSetOf()
) : BuddyObject(id) {
    /**
     * This is not a constructor parameter, so the JSON adapter neither reads nor writes it.
     */
    @Transient
    internal var saveAfterUpgrade = false
    override fun equals(other: Any?): Boolean { return other is IPGSystem && id == other.id }
    override fun hashCode(): Int { return id.hashCode() }
    /** toString returns the system name only */
    override fun toString(): String { return name }
}
