/*
 * Stores and reads the signed-in user through Store, typing the record as UserInfo2. saveUser,
 * save and saveLoginResult all write that one record, and the three logout aliases all clear it,
 * so getUser returns whatever the last of these left. It also keeps the last typed sign-in id
 * under "login_id" and exposes the cached home configuration under "home_data".
 */
package com.lorrelix.homeinn.util

import android.content.Context
import com.google.gson.JsonObject
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.LoginResult
import com.lorrelix.homeinn.model.UserInfo2

/** The signed-in user for the sign-in, binding and self-service screens (same record as DataManager's). */
object UserSession {
    @JvmStatic fun getUser(): UserInfo2? = Store.user(UserInfo2::class.java)
    @JvmStatic fun currentUser(): UserInfo2? = getUser()
    @JvmStatic fun saveUser(user: Any?) = Store.saveUser(user)
    @JvmStatic fun save(user: Any?) = Store.saveUser(user)
    /** A sign-in result carries the new token. */
    @JvmStatic fun saveLoginResult(result: LoginResult?) = Store.saveUser(result)
    @JvmStatic fun getUserToken(): String = Store.token()
    @JvmStatic fun logout(context: Context?) = Store.logout()
    @JvmStatic fun clear(context: Context?) = Store.logout()
    @JvmStatic fun clearUser(context: Context?) = Store.logout()

    /** The id last typed on the sign-in form. */
    @JvmStatic val savedLoginId: String get() = Store.getString("login_id")
    /**
     * savedLoginId reads back this key.
     */
    @JvmStatic fun saveLoginId(id: String) = Store.putString("login_id", id)

    /** The cached home configuration. */
    @JvmStatic fun getConfigJson(): JsonObject = Store.getJson("home_data")
}
