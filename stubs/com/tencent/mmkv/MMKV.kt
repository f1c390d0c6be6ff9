// Stand-in for MMKV, whose core is an Android native library that no JVM here loads. The default store is
// the app's plain SharedPreferences file "mmkv.default", where the app's JavaScript side saves its values.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
  fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

  companion object {
    private lateinit var context: Context

    fun initialize(context: Context) { this.context = context.applicationContext }

    fun defaultMMKV() = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
  }
}
