// Stand-in for Giphy's UI SDK (com.giphy.sdk:ui): see Media.kt. Configuring it does nothing.
package com.giphy.sdk.ui

import android.content.Context

object Giphy {
    fun configure(context: Context, apiKey: String) {
    }
}
