// Stand-in for the permission helper's com.android.permissions.compat.PermissionProvider (no
// registry serves it): hands out the shared PermissionManager.
package com.android.permissions.compat

object PermissionProvider {
    private val manager = PermissionManager()

    @JvmStatic
    fun get(): PermissionManager = manager
}
