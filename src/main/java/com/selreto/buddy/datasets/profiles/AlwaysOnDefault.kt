/*
 * Holds two nullable ids, certId and profileId, with value-based equality.
 */
package com.selreto.buddy.datasets.profiles

data class AlwaysOnDefault(
    val certId: String?,
    val profileId: String?
)
