/*
 * Prefills OrderSubmitActivity's contact from the frequent-contact list. Only the first contact is
 * used, and a network failure changes nothing.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Contact
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of the frequent-contact list (getContacts) for OrderSubmitActivity: the first contact
 * fills the order's contact name and phone. A failed or empty answer leaves the form as it is.
 */
class ContactCallback(private val activity: OrderSubmitActivity) : Callback<ApiResponse<Array<Contact>>> {
    override fun onResponse(call: Call<ApiResponse<Array<Contact>>>, response: Response<ApiResponse<Array<Contact>>>) {
        // The chain returns early on an HTTP error, a non-zero result_code, null data or an empty
        // array, so setContact runs only with a contact in hand.
        val contact = response.body()?.takeIf { response.isSuccessful && it.result_code == 0 }?.data?.firstOrNull() ?: return
        activity.adapter.setContact(contact.name, contact.phone)
    }

    override fun onFailure(call: Call<ApiResponse<Array<Contact>>>, t: Throwable) {
    }
}
