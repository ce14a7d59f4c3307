/*
 * Identifies a device by name alone: equality, hash code and string form all use only name, so two
 * devices with different connections compare equal.
 */
package com.selreto.buddy.datasets.profiles

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Device(val name: String,
                  val connections: MutableList<Connection> = mutableListOf(Connection())) {

    override fun hashCode(): Int {
        return name.hashCode()
    }
    override fun toString(): String {
        return name
    }
    override fun equals(other: Any?): Boolean {
       return other is Device && name == other.name
    }

}
