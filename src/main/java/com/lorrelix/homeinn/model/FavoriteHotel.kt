package com.lorrelix.homeinn.model

/** A favourite hotel: the API answers favourites as Hotel. */
typealias FavoriteHotel = Hotel
