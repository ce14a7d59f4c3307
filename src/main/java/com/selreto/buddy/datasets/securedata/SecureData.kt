/*
 * Holds an alias, a Boolean flag and three strings under an id that defaults to a new
 * BuddyObject.newUUID() value, with a Moshi adapter generated for it.
 */
package com.selreto.buddy.datasets.securedata

import com.selreto.buddy.datasets.BuddyObject
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SecureData(
    override val id: String = BuddyObject.newUUID(),
    val alias: String,
    val isRSA: Boolean,
    val encryptedKey: String,
    val encryptedIv: String,
    val certChain: String
) : BuddyObject(id) {
  /**
   * Equality, hashCode and toString use only id, so instances sharing an id count as equal.
   */
  override fun equals(other: Any?): Boolean = when {
    other !is SecureData -> false
    else -> id == other.id
  }

  override fun hashCode(): Int = id.hashCode()
  override fun toString(): String = id
}
