/*
 * Base for screens: on attach it keeps the host activity as owner, and its helpers act through
 * that activity and LibApplication. They show alerts, remove the fragment itself, swap fragments
 * into a container and clear the THub session.
 */
package com.vallenor.library.features.common

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.vallenor.library.Church
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea

/**
 * A screen of area A hosted by ACT. owner stays set after the fragment is removed, so work that
 * ends later still reaches the activity.
 */
abstract class AbstractFragment<A : AbstractArea, ACT : LibAbstractActivity<*>> : Fragment() {
    var owner: ACT? = null
    val application: LibApplication get() = LibApplication.getInstance()
    val church: Church? get() = application.church
    /**
     * Another name for owner; it is null until the first onAttach.
     */
    val clientListener: ACT? get() = owner

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        owner = context as ACT
    }

    /**
     * Returns true when the fragment handled the back press.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * commit only schedules the removal; the fragment is still attached when this returns.
     */
    fun removeThisFragment() {
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * activity must not be null, or the !! throws; a null listener still gives an OK button that
     * just closes the alert.
     */
    fun displayErrorAlert(activity: Activity?, messageRes: Int, listener: DialogInterface.OnClickListener?) {
        MaterialAlertDialogBuilder(activity!!)
            .setMessage(messageRes)
            .setPositiveButton(R.string.ok, listener)
            .show()
    }

    fun logout() {
        application.tHubUtils.logout()
    }

    /**
     * args replaces the fragment's arguments. The swap goes through the activity's own fragment
     * manager, not the child one, so it can fill any container of the activity. owner must have
     * been attached.
     */
    fun showSubFragment(fragment: Fragment, containerId: Int, args: Bundle?, addToBackStack: Boolean) {
        fragment.arguments = args
        val transaction = owner!!.supportFragmentManager.beginTransaction().replace(containerId, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }
}
