package com.selsalix.motionvibe.utils

import android.content.SharedPreferences
import com.google.gson.Gson

/** A value kept as JSON under one key; null removes it. */
class GsonSharedPreference<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    private val type: Class<T>
) {
    var value: T?
        get() = sharedPreferences.getString(key, null)?.let { Gson().fromJson(it, type) }
        set(value) = sharedPreferences.edit().putString(key, value?.let { Gson().toJson(it) }).apply()
}
