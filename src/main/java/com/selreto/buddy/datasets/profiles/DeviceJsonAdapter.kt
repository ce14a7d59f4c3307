/*
 * Converts Device objects to and from JSON objects with the keys name and connections, using a
 * string adapter and a Connection list adapter from the given Moshi. Reading collects both values
 * and a mask of which defaulted fields were supplied. It then builds the device directly or
 * through a cached reflective defaults constructor. Unknown keys are skipped, and writing emits
 * both keys.
 */
package com.selreto.buddy.datasets.profiles

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Device>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name",
            "connections")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "name")

    private val listOfConnectionAdapter: JsonAdapter<MutableList<Connection>> =
            moshi.adapter<MutableList<Connection>>(Types.newParameterizedType(MutableList::class.java, Connection::class.java), emptySet(), "connections")

    public override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Device").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<Device>? = null

    override fun fromJson(reader: JsonReader): Device {
        var name: String? = null
        var connections: MutableList<Connection>? = null
        // Only bit 2, for connections, is tracked. Name has no default, so its presence is checked
        // at construction instead.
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
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    connections = listOfConnectionAdapter.fromJson(reader)
                    if (connections == null) {
                        throw Util.unexpectedNull("connections", "connections", reader)
                    }
                    mask0 = mask0 and (2.inv())
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFD is -1 with only bit 2 cleared, which means connections was read. Example:
        // {"name":"lamp"} leaves mask0 at -1, so the else branch passes null connections with bit
        // 2 set, and the default one-entry list is used.
        if (mask0 == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly

            return Device(
                    name ?: throw Util.missingProperty("name", "name", reader),
                    connections!!
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Device> =
                    this.constructorRef ?:
                    Device::class.java.getDeclaredConstructor(String::class.java,
                            MutableList::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // As in the direct branch, a missing name throws missingProperty, and only after the
            // whole object has been consumed.
            return localConstructor.newInstance(
                    name ?: throw Util.missingProperty("name", "name", reader),
                    connections,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Device?) {
        // A null device is refused rather than written as JSON null. Wrap the adapter with
        // nullSafe for nullable values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("connections")
        listOfConnectionAdapter.toJson(writer, value_.connections)
        writer.endObject()
    }
}
