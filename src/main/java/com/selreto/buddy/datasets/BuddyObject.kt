/*
 * Abstract base holding a string id, with a random-UUID generator and required toString.
 */
package com.selreto.buddy.datasets

import java.util.UUID

abstract class BuddyObject (open val id: String)
{
    companion object
    {
        fun newUUID() : String =
                UUID.randomUUID().toString()
    }

    override abstract fun toString() : String
}
