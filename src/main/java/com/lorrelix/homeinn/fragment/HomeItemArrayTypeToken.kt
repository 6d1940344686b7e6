package com.lorrelix.homeinn.fragment

import com.google.gson.reflect.TypeToken
import com.lorrelix.homeinn.model.HomeItem

/**
 * Gson type token for an array of [HomeItem].
 */
class HomeItemArrayTypeToken : TypeToken<Array<HomeItem>>()
