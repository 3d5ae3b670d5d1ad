/*
 * Creates the app-wide THubUtils and Church once in onCreate and exposes the running instance
 * through getInstance, so fragments reach them without a Context. getInstance throws if it is
 * called before onCreate has run, because instance is lateinit.
 */
package com.vallenor.library

import android.app.Application
import androidx.core.content.ContextCompat
import com.vallenor.library.features.thub.THubUtils

/**
 * The application: it holds the app's THubUtils and its church.
 */
class LibApplication : Application() {
    lateinit var tHubUtils: THubUtils
    var church: Church? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        tHubUtils = THubUtils(this)
        church = Church(ContextCompat.getColor(this, R.color.church_theme))
    }

    companion object {
        private lateinit var instance: LibApplication

        @JvmStatic
        fun getInstance(): LibApplication = instance
    }
}

/**
 * The church this app serves. Its theme colour tints the app's controls.
 */
class Church(val themeColor: Int)
