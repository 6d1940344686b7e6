/*
 * Sets up app-wide services when the process starts: push-message and notification-click
 * callbacks, the database helper, the activity repository and the database holder. The database
 * field is lateinit and is assigned only in onCreate, so the companion accessor works only after
 * startup.
 */
package com.lorrelix.homeinn.base.app

import android.app.Application
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.db.DatabaseHelper
import com.lorrelix.homeinn.db.DatabaseHolder
import com.lorrelix.homeinn.util.ActRepository

class HomeInnApplication : Application() {

    private val messageHandler = MessageHandler(this)
    private val notificationClickHandler = NotificationClickHandler(this)

    companion object {
        // Reading this before onCreate has run throws UninitializedPropertyAccessException,
        // because database is lateinit.
        fun getDatabase(application: HomeInnApplication) = application.database
    }

    private lateinit var database: DatabaseHelper

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    var pendingCount: Int? = null

    override fun onCreate() {
        super.onCreate()

        val mPushAgent = PushAgent.getInstance(this)
        //友盟推送消息回调
        mPushAgent.messageHandler = messageHandler
        mPushAgent.notificationClickHandler = notificationClickHandler

        database = DatabaseHelper(this)

        ActRepository.initialize(this)

        DatabaseHolder.DatabaseInitializer.initialize(this)

    }
}
