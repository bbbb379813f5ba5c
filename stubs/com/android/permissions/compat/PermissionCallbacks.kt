// Stand-in for the permission helper's com.android.permissions.compat.PermissionCallbacks (no
// registry serves it): how PermissionManager reports results back.
package com.android.permissions.compat

interface PermissionCallbacks {
    fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>)

    fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>)

    /** The user came back from the app's settings screen opened by openAppSettings. */
    fun onSettingsReturned()
}
