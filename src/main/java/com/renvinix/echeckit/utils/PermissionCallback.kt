/*
 * Receives the result of a Permission check, each call carrying the request code that started it.
 */
package com.renvinix.echeckit.utils

interface PermissionCallback {
    fun PermissionGranted(requestCode: Int)

    fun PermissionDenied(requestCode: Int)

    fun PermissionPartial(requestCode: Int, permissionGranted: ArrayList<String>)

    fun NeverAsk(requestCode: Int)
}
