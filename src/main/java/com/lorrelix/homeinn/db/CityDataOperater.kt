/*
 * Maps the cities from CityRepository into db.City rows on every lookup, so nothing is cached and
 * each call sees the latest stored list. It also keeps push messages as one JSON array in Store
 * that is rewritten whole on each change.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.util.CityRepository

/** The older screens' view of the stored city list (see CityRepository). */
class CityDataOperater(private val context: Context) {
    private fun all(): List<City> = CityRepository.getCities(context).map {
        City().apply {
            city_code = it.code
            city_name = it.name
            city_pinyin = it.pinyin
            lat = it.gaode_lat
            lng = it.gaode_lng
        }
    }

    fun getCity(name: String?): City? = all().firstOrNull { it.city_name == name }
    /**
     * Empty when no city has exactly this name.
     */
    fun getCityCode(name: String?): String = getCity(name)?.city_code ?: ""

    /** The cities of a comma-separated code list, in pinyin order. */
    fun parsePromitionCity(codes: String?): Array<City> {
        // For example, " 010, 020,,021" gives 010, 020 and 021, and null or blank text gives an
        // empty array. The result follows pinyin order, not the order of the list.
        val wanted = (codes ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return all().filter { wanted.contains(it.city_code) }.sortedBy { it.city_pinyin }.toTypedArray()
    }

    /** Cities whose name or pinyin starts with [text]. */
    fun searchCities(text: String?): Array<City> {
        val t = text ?: ""
        // The name match is case-sensitive and the pinyin match is not; an empty text returns
        // every city.
        return all().filter { it.city_name.startsWith(t) || it.city_pinyin.startsWith(t, true) }.toTypedArray()
    }
}

/** A stored push message. */
class Message(var content: String? = null, var date: String? = null, var read: Boolean = false)

/** The push messages kept on the device (newest first). */
class MessageDataOperater(context: Context) {
    init {
        Store.init(context)
    }

    /**
     * Missing or unreadable storage reads as an empty list.
     */
    private fun load(): MutableList<Message> =
            Store.getObject("messages", Array<Message>::class.java)?.toMutableList() ?: mutableListOf()

    val allMessage: Array<Message> get() = load().toTypedArray()

    fun delMessage(message: Message?) {
        val list = load()
        // Every message with the same content and date is removed, duplicates included; a null
        // message removes those whose content and date are both null.
        list.removeAll { it.content == message?.content && it.date == message?.date }
        Store.putObject("messages", list)
    }

    /** Marks every message read. */
    fun updateStatus() = Store.putObject("messages", load().onEach { it.read = true })
}
