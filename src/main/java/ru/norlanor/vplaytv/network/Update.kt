/*
 * Holds release info (version, download path, changelog) that Gson parses from a response body
 * through Fuel's deserializer hook.
 */
package ru.norlanor.vplaytv.network

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

class Update(val version: String, val path: String, val changelog: String) {

    class Deserializer : ResponseDeserializable<Update> {
        override fun deserialize(content: String) = Gson().fromJson(content, Update::class.java)
    }
}
