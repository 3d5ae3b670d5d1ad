/*
 * Small device checks: the display height in pixels, whether a camera exists, and whether
 * storage-read or camera permission is granted right now.
 */
package com.vallenor.library.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object DeviceUtil {

    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun hasPhotoLibraryAccess(context: Context): Boolean =
        isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * FEATURE_CAMERA_ANY counts front, back and external cameras, so any one of them makes this
     * true.
     */
    fun checkCameraHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    fun hasCameraAccess(context: Context): Boolean = isGranted(context, Manifest.permission.CAMERA)

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
