/*
 * Holds a list of items with id, title and poster that Gson parses from JSON for Fuel; Channel
 * makes each item a program.
 */
package ru.norlanor.vplaytv.network.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

class vPlayList(val channels: List<Item>) {

    class Item(val id: String, val title: String, val poster: String)

    class Deserializer : ResponseDeserializable<vPlayList> {
        override fun deserialize(content: String) = Gson().fromJson(content, vPlayList::class.java)
    }
}
