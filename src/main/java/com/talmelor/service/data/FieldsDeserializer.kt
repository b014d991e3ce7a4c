/*
 * Reads the "type" string of a JSON form-field object, picks a concrete field class for it, and
 * parses the whole object into that class with a fresh Gson instance.
 */
package com.talmelor.service.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import app.model.docs.DropdownField as DropdownList
import app.model.docs.FormField
import app.model.docs.StringFieldSpec as MoxoUser
import app.model.docs.TextFieldSpec as TextInput
import app.model.docs.StringFieldSpec as UnknownFormField
import java.lang.reflect.Type

class FieldsDeserializer : JsonDeserializer<FormField<*, *>> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): FormField<*, *> {
        // This plain Gson has no custom deserializers registered, so parsing into the chosen class
        // never calls back into this method.
        val gson = Gson()
        // A missing or JSON-null "type" gives null and falls to the else branch, while JSON that
        // is not an object throws from asJsonObject.
        val type = json?.asJsonObject?.get("type")?.takeIf { !it.isJsonNull }?.asString
        return when (type) {
            "TextInput" -> {
                gson.fromJson(json, TextInput::class.java)
            }
            "MoxoUser" -> {
                gson.fromJson(json, MoxoUser::class.java)
            }
            "Dropdown" -> {
                gson.fromJson(json, DropdownList::class.java)
            }
            else -> {
                // Because of the import aliases, unknown types and "MoxoUser" both parse into
                // StringFieldSpec.
                Log.w("Ixrerex", "deserialize: unknown type!")
                gson.fromJson(json, UnknownFormField::class.java)
            }
        }

    }
}
