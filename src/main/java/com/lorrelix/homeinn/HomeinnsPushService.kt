/*
 * Subclasses the Getui push service without changes, giving the app its own service class.
 */
package com.lorrelix.homeinn

import com.igexin.sdk.PushService

class HomeinnsPushService : PushService()
