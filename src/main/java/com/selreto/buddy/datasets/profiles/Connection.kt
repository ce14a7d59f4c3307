/*
 * Describes an endpoint as address, protocol and port, serialized through a Moshi-generated
 * adapter. Sorting uses priority alone, while equals and hashCode ignore priority, so entries
 * differing only in priority are equal yet compare unequal.
 */
package com.selreto.buddy.datasets.profiles

import com.squareup.moshi.JsonClass
import java.util.Locale

@JsonClass(generateAdapter = true)
data class Connection(
    var address: String = "",
    var protocol: ProtocolType = ProtocolType.UDP,
    var port: PortType = PortType.P1194,
    var priority: Int = 0
) : Comparable<Connection> {
    enum class ProtocolType { UDP, TCP }
    enum class PortType {
        P1194, P443;

        /**
         * Drops the leading P, so P443 prints as "443", as in "a:443 (TCP)".
         */
        override fun toString(): String {
            return name.substring(1)
        }
    }

    override fun toString(): String {
        return "$address:$port ($protocol)"
    }

    override fun compareTo(other: Connection): Int {
        return priority.compareTo(other.priority)
    }

    companion object {
        /**
         * Input is matched in any case; anything other than udp or tcp makes valueOf throw
         * IllegalArgumentException.
         */
        fun getProtocolTypeFromString(protocol_str: String): ProtocolType {
            return ProtocolType.valueOf(protocol_str.uppercase(Locale.ROOT))
        }

        fun getPortTypeFromString(port_str: String): PortType {
            // Restores the P prefix, so "443" maps to P443; other strings throw
            // IllegalArgumentException.
            return PortType.valueOf("P$port_str")
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is Connection && address == other.address && protocol == other.protocol && port == other.port
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + protocol.hashCode()
        result = 31 * result + port.hashCode()
        return result
    }
}
