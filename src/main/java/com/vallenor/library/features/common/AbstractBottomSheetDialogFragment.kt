/*
 * Base for bottom sheets: it records the host activity as owner on attach and reads the app's
 * Church from LibApplication on every access.
 */
package com.vallenor.library.features.common

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallenor.library.Church
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.area.AbstractArea

/**
 * A bottom sheet of area A hosted by ACT. Added to a container it shows in place, not as a dialog.
 */
abstract class AbstractBottomSheetDialogFragment<A : AbstractArea, ACT : LibAbstractActivity<*>> :
    BottomSheetDialogFragment() {
    var owner: ACT? = null
    val application: LibApplication get() = LibApplication.getInstance()
    val church: Church? get() = application.church

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Because of type erasure this only checks for LibAbstractActivity; a host of another
        // subclass passes here and fails later, where owner is used as ACT.
        owner = context as ACT
    }
}
