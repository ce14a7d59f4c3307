/*
 * Holds a fixed set of two Algorithm instances and provides iteration over them and
 * case-insensitive lookup by id.
 */
package com.selreto.buddy.datasets.algorithms

object BuiltInAlgorithms :
    Iterable<Algorithm>
{
    val algorithms =
        setOf(
              Algorithm( "BuiltinAES256", "AES", dsVersion = "", sdk = "", systemID = "", includeGCM = true ),
              Algorithm( "BuiltinCAMELLIA256", "CAMELLIA", dsVersion = "", sdk = "", systemID = "", includeGCM = false )
             )

    override fun iterator() : Iterator< Algorithm > = algorithms.iterator()

    /**
     * Returns null when no id matches, including for a null argument; for example, "builtinaes256"
     * finds the AES entry.
     */
    operator fun get( algorithm_id : String? ) =
        sequenceOf( *algorithms.toTypedArray() )
            .find { it.id.equals( algorithm_id, ignoreCase = true ) }
}
