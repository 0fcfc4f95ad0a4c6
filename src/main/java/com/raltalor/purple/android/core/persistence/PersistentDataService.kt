/*
 * Keeps long values in a private SharedPreferences file; putLong uses apply, which updates memory
 * at once and writes to disk asynchronously.
 */
package com.raltalor.purple.android.core.persistence

import android.content.Context

class PersistentDataService(context: Context) {

    private val preferences = context.getSharedPreferences("persistent_data", Context.MODE_PRIVATE)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)
}
