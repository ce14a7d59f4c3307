/*
 * Converts CSRTemplates.SubjectNameFieldType to and from a JSON object with seven keys. One String
 * adapter serves the five text fields and one Boolean adapter serves required and editable. name
 * and type have no defaults, so fromJson throws if either is missing, whichever constructor it
 * uses. The other five each own a bit in a mask; when any of them is absent, the cached Kotlin
 * defaults constructor gets the mask and those parameters take their declared defaults. A present
 * key whose value is null throws, and toJson writes all seven keys and rejects a null object.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.pki.CSRTemplates.SubjectNameFieldType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CSRTemplates_SubjectNameFieldTypeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SubjectNameFieldType>() {
  /**
   * The index in this list is the branch number in fromJson's when, so reordering one without the
   * other sends values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "type", "label",
      "required", "editable", "tooltip", "defaultValue")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "required")

  /**
   * Looked up the first time it is needed; threads that race here only repeat the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SubjectNameFieldType>? = null

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter(").append("CSRTemplates.SubjectNameFieldType").append(')') }

  override fun fromJson(reader: JsonReader): SubjectNameFieldType {
    var name: String? = null
    var type: String? = null
    var label: String? = null
    // This false, and the other starting values, are placeholders. When a key is missing, its mask
    // bit stays set and the defaults constructor ignores the value.
    var required: Boolean? = false
    var editable: Boolean? = false
    var tooltip: String? = null
    var defaultValue: String? = null
    // Bits 2 to 6 belong to label, required, editable, tooltip and defaultValue, which are the
    // third to seventh constructor parameters. name and type get no bit because they must be
    // present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader) ?:  throw Util.unexpectedNull("name", "name",
              reader)
        }
        1 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
        }
        2 -> {
          label = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("label", "label", reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          required = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("required", "required", reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          editable = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("editable", "editable", reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          tooltip = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("tooltip", "tooltip", reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          defaultValue = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("defaultValue", "defaultValue", reader)
          mask0 = mask0 and 64.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFF83 is -1 with bits 2 to 6 (sum 124) cleared. Example: JSON lacking only tooltip
    // leaves 0xFFFFFFA3, with bit 5 still set, so the reflective path gives tooltip its default.
    if (mask0 == 0xFFFFFF83.toInt()) {
      // All parameters with defaults are present, invoke the constructor directly
      return SubjectNameFieldType(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        label = label!!,
        required = required!!,
        editable = editable!!,
        tooltip = tooltip!!,
        defaultValue = defaultValue!!
      )
    }

    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<SubjectNameFieldType> = this.constructorRef ?:
        SubjectNameFieldType::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // name and type are checked while the arguments are evaluated, before the call, so a missing
    // one throws missingProperty instead of reaching the constructor.
    return localConstructor.newInstance(
      name ?: throw Util.missingProperty("name", "name", reader),
      type ?: throw Util.missingProperty("type", "type", reader),
      label,
      required,
      editable,
      tooltip,
      defaultValue,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: SubjectNameFieldType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, including ones equal to their defaults, so the output always has all
    // seven keys.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("label")
    stringAdapter.toJson(writer, value_.label)
    writer.name("required")
    booleanAdapter.toJson(writer, value_.required)
    writer.name("editable")
    booleanAdapter.toJson(writer, value_.editable)
    writer.name("tooltip")
    stringAdapter.toJson(writer, value_.tooltip)
    writer.name("defaultValue")
    stringAdapter.toJson(writer, value_.defaultValue)
    writer.endObject()
  }
}
