/*
 * Base for the app's activities, typed by their LibApplication; showDialog shows an AlertDialog
 * the caller built and returns it.
 */
package com.vallenor.library

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

abstract class LibAbstractActivity<T : LibApplication> : AppCompatActivity() {

    fun showDialog(builder: AlertDialog.Builder): AlertDialog = builder.show()
}
