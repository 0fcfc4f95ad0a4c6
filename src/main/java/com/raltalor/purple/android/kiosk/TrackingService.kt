/*
 * Records boolean tracking attributes in a thread-safe map and logs each set; a repeated name
 * overwrites the earlier value.
 */
package com.raltalor.purple.android.kiosk

import mu.KLogging
import java.util.concurrent.ConcurrentHashMap

class TrackingService {

    companion object : KLogging()

    val attributes = ConcurrentHashMap<String, Boolean>()

    fun setAttribute(name: String, value: Boolean) {
        attributes[name] = value
        logger.info { "Tracking attribute $name = $value" }
    }
}
