/*
 * Builds its view in code: a title from WEBVIEW_TITLE_RES above a WebView that fills the rest and
 * loads the sign-up address the arguments describe.
 */
package com.vallenor.library.features.thub

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.vallenor.library.ChurchActivity
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.features.common.AbstractFragment

const val CUSTOMTABS_URL = "CUSTOMTABS_URL"
const val WEBVIEW_TITLE_RES = "WEBVIEW_TITLE_RES"
const val SIGNUP_DATA = "SIGNUP_DATA"

/** The profile page on the THub server, where sign-up ends. */
const val WEBVIEW_USER_PROFILE_MGMT = "user/profile"

/**
 * The sign-up step: under the title WEBVIEW_TITLE_RES it opens CUSTOMTABS_URL on the THub server,
 * with the SIGNUP_DATA values as the query parameters named by THubUtils.FACEBOOK_FIELDS.
 */
class UserInfoWaitFragment : AbstractFragment<AbstractArea, ChurchActivity>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Arguments are required, and CUSTOMTABS_URL must be among them or the !! throws.
        val args = requireArguments()
        val url = Uri.parse(application.tHubUtils.address(THubUtils.SERVER_URL, args.getString(CUSTOMTABS_URL)!!)).buildUpon()
        // Values pair with names by index: ["7", "A", "B"] adds id=7, first_name=A and
        // last_name=B, encoded by appendQueryParameter. More values than FACEBOOK_FIELDS has names
        // would throw.
        args.getStringArray(SIGNUP_DATA)?.forEachIndexed { i, value ->
            url.appendQueryParameter(THubUtils.FACEBOOK_FIELDS[i], value)
        }
        val title = TextView(inflater.context)
        title.setText(args.getInt(WEBVIEW_TITLE_RES))
        val webview = WebView(inflater.context)
        webview.loadUrl(url.toString())
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(title)
        // MATCH_PARENT height makes the WebView take the space left under the title.
        layout.addView(webview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return layout
    }
}
