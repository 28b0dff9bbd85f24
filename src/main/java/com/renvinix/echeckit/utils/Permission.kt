/*
 * Runs Android runtime permission requests and reports the outcome through a PermissionCallback.
 * checkPermission records the list, dialog text and request code, then asks the system only for
 * the permissions still missing, and when none are missing it reports success at once. The host
 * activity must pass its own onRequestPermissionsResult to this object, which compares the answers
 * against the missing list from the last check. A permission the user blocked permanently ends the
 * flow with NeverAsk and a toast. Other denials show a dialog that either repeats the whole check
 * or reports Denied or Partial. Each new checkPermission call replaces the stored state.
 */
package com.renvinix.echeckit.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast
import com.renvinix.echeckit.R

/**
 * Open so that a subclass can override how permission results are handled.
 */
open class Permission(var activity: Activity, var context: Context, var callback: PermissionCallback) {

    /**
     * Request code of the most recent check; results carrying any other code are ignored.
     */
    internal var reqCode: Int = 0
    /**
     * Full list from the last check, reused when the user retries and when working out partial
     * grants.
     */
    internal var permissionList = java.util.ArrayList<String>()
    /**
     * Only the permissions that were not yet granted at the last request.
     */
    internal var requiredPermissionList = java.util.ArrayList<String>()
    internal var dialogMessage = ""

    fun checkPermission(permission: java.util.ArrayList<String>, dialogMessage: String, requestCode: Int) {
        permissionList = permission
        this.dialogMessage = dialogMessage
        this.reqCode = requestCode
        // Before Android M, permissions are granted at install time, so success is reported
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A true result means nothing is missing; otherwise the answer comes later through
            // onRequestPermissionsResult.
            if (requestPermission(permission, requestCode)) {
                callback.PermissionGranted(requestCode)
            }
        } else {
            callback.PermissionGranted(requestCode)
        }
    }

    /**
     * Returns true for an empty list or when everything is granted. Example: with CAMERA already
     * granted, the list CAMERA plus LOCATION leaves only LOCATION to request, and the method
     * returns false.
     */
    private fun requestPermission(permission: java.util.ArrayList<String>, request: Int): Boolean {
        if (permission.size > 0) {
            // Rebuilt on every call so that results are compared against the current missing set
            // only.
            requiredPermissionList = java.util.ArrayList()
            val listSize = permission.size
            var grantResult: Int
            for (i in 0..listSize - 1) {
                grantResult = ContextCompat.checkSelfPermission(activity, permission[i])
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    requiredPermissionList.add(permission[i])
                }
            }
            if (!requiredPermissionList.isEmpty()) {
                // requestPermissions takes an array, so the missing list is copied into one.
                val requiredPermissions = arrayOfNulls<String>(requiredPermissionList.size)
                for (i in requiredPermissions.indices) {
                    requiredPermissions[i] = requiredPermissionList[i]
                }
                ActivityCompat.requestPermissions(activity, requiredPermissions, request)
                return false
            }
        }
        return true
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the code of the last checkPermission is handled; results for any other code are ignored.
        when (requestCode) {
            reqCode -> {
                // The system may deliver empty results when the request is interrupted; then no
                // callback fires.
                if (grantResults.isNotEmpty()) {
                    val perms = java.util.HashMap<String, Int>()
                    for (i in permissions.indices) {
                        perms.put(permissions[i], grantResults[i])
                    }

                    var deniedPermissions = java.util.ArrayList<String>()
                    val listSize = requiredPermissionList.size
                    for (i in 0..listSize - 1) {
                        // A permission missing from this response gives null from the map, which
                        // is not GRANTED and so counts as denied.
                        if (perms.get(requiredPermissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                            // No rationale after a denial means the user chose not to be asked
                            // again, so the method stops here with NeverAsk and does not check any
                            // remaining permissions.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermissionList[i])) {
                                callback.NeverAsk(reqCode)
                                Toast.makeText(activity, activity.getString(R.string.configuration), Toast.LENGTH_LONG).show()
                                return
                            } else {
                                deniedPermissions.add(requiredPermissionList[i])
                            }
                        }
                    }
                    if (deniedPermissions.size > 0) {
                        showMessage(dialogMessage, DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                // OK repeats the whole check, and requestPermission again asks
                                // only for what is still missing.
                                DialogInterface.BUTTON_POSITIVE ->
                                    checkPermission(permissionList, dialogMessage, reqCode)
                                // Cancel reports Denied only when every requested permission was
                                // refused. Example: CAMERA, LOCATION and STORAGE with only
                                // LOCATION denied gives Partial with CAMERA and STORAGE.
                                DialogInterface.BUTTON_NEGATIVE ->
                                    if (permissionList.size == deniedPermissions.size) {
                                        callback.PermissionDenied(reqCode)
                                    } else {
                                        callback.PermissionPartial(reqCode, ArrayList(permissionList - deniedPermissions))
                                    }
                            }
                        })
                    } else {
                        // Every permission that was missing has now been granted.
                        callback.PermissionGranted(reqCode)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Both buttons share one listener that switches on which, and because the dialog cannot be
     * cancelled the user has to pick one of them.
     */
    private fun showMessage(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), okListener)
                .setNegativeButton(activity.getString(R.string.cancel), okListener)
                .setCancelable(false)
                .create()
                .show()
    }
}
