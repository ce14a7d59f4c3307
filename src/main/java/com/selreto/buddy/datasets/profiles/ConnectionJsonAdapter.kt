/*
 * Converts Connection objects to and from JSON objects with the keys address, protocol, port and
 * priority, and hands each value to a child adapter taken from the given Moshi. Reading walks the
 * object once and records in a bit mask which keys appeared. It then calls the four-argument
 * constructor if every key was present, or a cached reflective defaults constructor that fills in
 * the missing ones. Writing always emits all four keys in the same order.
 */
package com.selreto.buddy.datasets.profiles

import com.selreto.buddy.datasets.profiles.Connection.PortType
import com.selreto.buddy.datasets.profiles.Connection.ProtocolType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConnectionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Connection>() {
    /**
     * The selectName results handled in fromJson are the option indices 0 to 3, so reordering
     * these names changes which branch reads which value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("address",
            "protocol",
            "port",
            "priority")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "address")

    private val protocolTypeAdapter: JsonAdapter<ProtocolType> =
            moshi.adapter<ProtocolType>(ProtocolType::class.java, emptySet(), "protocol")

    private val portTypeAdapter: JsonAdapter<PortType> =
            moshi.adapter<PortType>(PortType::class.java, emptySet(), "port")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
            "priority")

    public override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("Connection").append(')')
    }

    /**
     * The reflective constructor is looked up on the first read that misses a key and reused after
     * that. Concurrent first reads may each look it up, and the last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<Connection>? = null

    override fun fromJson(reader: JsonReader): Connection {
        var address: String? = null
        var protocol: ProtocolType? = null
        var port: PortType? = null
        // Starts at 0 rather than null because a missing priority must still be passed to the
        // defaults constructor as a primitive int. The constructor ignores it while its mask bit
        // is set.
        var priority: Int? = 0
        // All bits start set, which means use the default. Bits 1, 2, 4 and 8 are cleared as
        // address, protocol, port and priority are read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    address = stringAdapter.fromJson(reader)
                    // An explicit JSON null is rejected rather than treated as absent, so it never
                    // falls back to the default.
                    if (address == null) {
                        throw Util.unexpectedNull("address", "address", reader)
                    }
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    protocol = protocolTypeAdapter.fromJson(reader)
                    if (protocol == null) {
                        throw Util.unexpectedNull("protocol", "protocol", reader)
                    }
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    port = portTypeAdapter.fromJson(reader)
                    if (port == null) {
                        throw Util.unexpectedNull("port", "port", reader)
                    }
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    priority = intAdapter.fromJson(reader)
                    if (priority == null) {
                        throw Util.unexpectedNull("priority", "priority", reader)
                    }
                    mask0 = mask0 and (8.inv())
                }
            }
        }
        reader.endObject()
        // This matches only when the four low bits are all cleared. Example: an object with just
        // address and port leaves mask0 at 0xFFFFFFFA, so the else branch runs with bits 2 and 8
        // set, and protocol and priority get their defaults.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly

            return Connection(
                    address!!,
                    protocol!!,
                    port!!,
                    priority!!
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Connection> =
                    this.constructorRef ?:
                    Connection::class.java.getDeclaredConstructor(String::class.java, ProtocolType::class.java,
                            PortType::class.java,
                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the declared parameter order, then the mask, then null for the
            // marker parameter. Absent fields are passed as null or 0 placeholders.
            return localConstructor.newInstance(
                    address,
                    protocol,
                    port,
                    priority,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Connection?) {
        // A null Connection is refused rather than written as JSON null. Wrap the adapter with
        // nullSafe to write nullable values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("address")
        stringAdapter.toJson(writer, value_.address)
        writer.name("protocol")
        protocolTypeAdapter.toJson(writer, value_.protocol)
        writer.name("port")
        portTypeAdapter.toJson(writer, value_.port)
        writer.name("priority")
        intAdapter.toJson(writer, value_.priority)
        writer.endObject()
    }
}
