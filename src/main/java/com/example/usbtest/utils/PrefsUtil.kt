/*
 * Keeps a set of URI strings in the app-named private SharedPreferences under "uri_list" and
 * mirrors it in the shared set field; saving reloads that set, adds the URI and writes it back.
 */
package com.example.usbtest.utils

import android.content.Context
import android.net.Uri
import com.example.usbtest.UsbApp

object PrefsUtil {

    var set: MutableSet<String> = LinkedHashSet()

    fun getUriSet(): Set<String> {
        val sp = UsbApp.context.getSharedPreferences(UsbApp.context.packageName, Context.MODE_PRIVATE)
        // Copy: the set returned by SharedPreferences must not be modified
        set = sp.getStringSet("uri_list", set)!!.toMutableSet()
        println("URI SET = $set")
        return set
    }

    fun saveUriToList(uri: Uri) {
        val sp = UsbApp.context.getSharedPreferences(UsbApp.context.packageName, Context.MODE_PRIVATE)
        // Reload first so the add merges into the stored set; saving a URI already present leaves
        // the set unchanged.
        getUriSet()
        set.add(uri.toString())
        sp.edit().putStringSet("uri_list", set).apply()
    }
}
