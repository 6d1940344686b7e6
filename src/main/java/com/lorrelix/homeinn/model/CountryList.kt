/*
 * Holds the province, city and district lists, each defaulting to an empty array.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class CountryList : Serializable {
    var provinces: Array<Province> = arrayOf()
    var cities: Array<City2> = arrayOf()
    var districts: Array<District> = arrayOf()
}
