/*
 * Runs a Facebook token login inside a WebView and passes the resulting access token to the app's
 * login code. newInstance clears cookies and stores the service type and sign-up flag in the
 * arguments. onCreateView configures the main WebView and loads the OAuth dialog. UriWebViewClient
 * watches each navigation for the redirect URL and pulls out access_token, and facebookResult then
 * logs in on the IO dispatcher and, back on Main, routes the owner, opens account creation or
 * shows an error. Pop-up windows from the login page live in mWebviewPop, which onBackPressed
 * closes before the main WebView navigates back.
 */
package com.vallenor.library.features.thub

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback

import arrow.core.Either

import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.databinding.FragmentThubFacebookBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.thub.THubUtils.AUTH_TYPE
import com.vallenor.library.features.thub.THubUtils.LOGIN_RESULT
import com.vallenor.library.repository.ErrorResult

import java.lang.ref.WeakReference
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OAuthWebFragment : AbstractFragment<AbstractArea, ChurchActivity>() {
    private var _binding: FragmentThubFacebookBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroy clears _binding, so code that runs
     * later must check the fragment's state first.
     */
    private val binding get() = _binding!!
    /**
     * Set by onCreateWindow and null when no pop-up is open; while it is non-null the main webview
     * stays hidden.
     */
    private var mWebviewPop: WebView? = null
    /**
     * Read from ARGS_SIGN_UP in onCreateView; a LOGGED_IN result goes to switchToAreaManager when
     * true and to loggedIn when false.
     */
    internal var forSignUp = false
    /**
     * Kept so a new login or account lookup cancels the earlier job before it starts its own.
     */
    private var loginJob: Job? = null
    private var createAccountJob: Job? = null

    /**
     * Shared by the main WebView and the pop-up, so a redirect is caught in whichever view reaches
     * it.
     */
    private inner class UriWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {

            // Hides the spinner when any page finishes, including pages in the pop-up.
            binding.waitSpinner.visibility = View.GONE
            super.onPageFinished(view, url)

        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val u = Uri.parse(url)
            val host = u.host
            var handledLocally = false
            if (url.startsWith(RETURN_URL)) {
                binding.waitSpinner.visibility = View.VISIBLE
                val matcher = ACCESS_TOKEN_PATTERN.matcher(url)
                handledLocally = true
                try {
                    val av =
                        AUTH_TYPE.values()[arguments!!.getInt(ARGS_SERVICE_TYPE)]
                    // If the redirect carries no access_token, nothing more runs and the spinner
                    // stays visible.
                    if (matcher.find()) {

                        val accessToken = matcher.group(1)
                        when (av) {

                            AUTH_TYPE.FACEBOOK -> facebookResult(accessToken)
                            else -> {}
                        }
                    }

                } catch (e: Exception) {
                    // Errors such as missing arguments are only printed, and the URL still counts
                    // as handled.
                    e.printStackTrace()
                }

            } else if (host != FACEBOOK_HOST) {
                // URLs on FACEBOOK_HOST skip this branch and return false, so the WebView loads
                // them itself.
                handledLocally = super.shouldOverrideUrlLoading(view, url)
            }

            return handledLocally
        }
    }


    inner class UriChromeClient : WebChromeClient() {
        override fun onCloseWindow(window: WebView) {

        }

        // Pop-up windows opened by the login page are shown in a second WebView on top of the first
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The pop-up uses the same client, JavaScript and window settings as the main view, so
            // a redirect inside it is also caught.
            mWebviewPop =
                WebView(requireActivity().applicationContext)
            mWebviewPop!!.isVerticalScrollBarEnabled = false
            mWebviewPop!!.isHorizontalScrollBarEnabled = false
            mWebviewPop!!.webViewClient = UriWebViewClient()
            mWebviewPop!!.settings.javaScriptEnabled = true
            mWebviewPop!!.settings.setAppCacheEnabled(true)

            mWebviewPop!!.settings.javaScriptCanOpenWindowsAutomatically = true
            mWebviewPop!!.settings.setSupportMultipleWindows(true)
            mWebviewPop!!.layoutParams = FrameLayout.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT
            )
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Accepts third-party cookies for the pop-up as well as for the main view.
            cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true)
            binding.webviewFrame.addView(mWebviewPop)
            // Giving the new view to the WebViewTransport and sending the message completes window
            // creation, and returning true reports that a window was made.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = mWebviewPop
            resultMsg.sendToTarget()
            // Hides the main view so the pop-up fills the frame.
            binding.webview.visibility = View.GONE
            return true
        }
    }

    /**
     * Always returns true. The pop-up is handled first: if it is not focused it closes at once,
     * and if it is focused it steps back through its history and closes once that history is
     * empty. With no pop-up, the main view goes back only when it is focused and has history, and
     * otherwise the activity finishes.
     */
    override fun onBackPressed(): Boolean {
        if (null != mWebviewPop) {
                if (!mWebviewPop!!.isFocused) {
                    mWebviewPop!!.visibility = View.GONE
                    // Remove, destroy and null in this order so onCreateWindow and the next back
                    // press see no pop-up, then show the main view again.
                    binding.webviewFrame.removeView(mWebviewPop)
                    mWebviewPop!!.destroy()
                    mWebviewPop = null
                    binding.webview.visibility = View.VISIBLE
                    return true
                }
                return if (mWebviewPop!!.canGoBack()) {
                    mWebviewPop!!.goBack()
                    true
                } else {
                    mWebviewPop!!.visibility = View.GONE
                    binding.webviewFrame.removeView(mWebviewPop)
                    mWebviewPop!!.destroy()
                    mWebviewPop = null
                    binding.webview.visibility = View.VISIBLE
                    true
                }
        } else {
            if (binding.webview.isFocused) {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack()
                } else {
                    requireActivity().finish()
                }
            } else {
                requireActivity().finish()
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val backPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        }
        // Registered with this fragment as lifecycle owner, so the callback works only while the
        // fragment's lifecycle is active.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentThubFacebookBinding.inflate(inflater, container, false)
        // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
        WebView.setWebContentsDebuggingEnabled(0 != requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)

        val v = binding.root
        forSignUp = arguments!!.getBoolean(ARGS_SIGN_UP, false)
        WebView.setWebContentsDebuggingEnabled(0 != requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        val webview = binding.webview
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webview, true)
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.setAppCacheEnabled(true)
        // With these two settings, pages that open new windows go through
        // UriChromeClient.onCreateWindow instead of replacing the current page.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)


        webSettings.displayZoomControls = true
        webview.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webview.requestFocus(View.FOCUS_DOWN)
        // Takes focus on touch down and up so the isFocused checks in onBackPressed follow the
        // view the user last touched; returning false lets the WebView still handle the event.
        webview.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) {
                    v.requestFocus()
                }
            }
            false
        }
        // Stays visible until the first onPageFinished.
        binding.waitSpinner.visibility = View.VISIBLE
        webview.webViewClient = UriWebViewClient()
        webview.webChromeClient = UriChromeClient()
        // response_type=token makes the dialog return the token inside the redirect URL that
        // shouldOverrideUrlLoading watches for.
        webview.loadUrl(FACEBOOK_OAUTH_URL)
        webview.requestFocus(View.FOCUS_DOWN)
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, binding throws, which is why facebookResult checks the fragment's state
        // before it touches any view.
        _binding = null
        mWebviewPop = null
    }

    fun facebookResult(fbToken: String) {
        val thubUtils = application.tHubUtils
        loginJob?.cancel()
        // The scope is not tied to the fragment, so weak references are used and the fragment and
        // activity are read back only on Main.
        loginJob = CoroutineScope(IO).launch {
            val activityRef = WeakReference(owner!!)
            val fragmentRef = WeakReference(this@OAuthWebFragment)
            try {
                var errorMessage: String? = null
                var result =
                    LOGIN_RESULT.NOT_LOGGED_IN
                // get() supplies an Either: Right holds a LOGIN_RESULT, and Left holds an
                // ErrorResult whose message is kept.
                val theValue = thubUtils.loginWithFacebookAsync(
                    activityRef.get()!!,
                    fbToken
                ).get()
                // On Left, result stays NOT_LOGGED_IN, but the error branch below decides what
                // happens.
                if (theValue is Either.Right) {
                    result = theValue.value
                } else {
                    errorMessage = (theValue as Either.Left<ErrorResult>).value.message
                }
                withContext(Main) {
                    // The callback is on another thread so we need to detect whether the binding is still available
                    val fragment = fragmentRef.get()
                    // Continues only if the fragment is still reachable, added and not detached,
                    // and its parent, if it has one, is also added.
                    if (null != fragment && !fragment.isDetached && fragment.isAdded && (null == fragment.parentFragment || fragment.parentFragment!!.isAdded)) {
                        fragment.removeThisFragment()
                        val listener = fragment.owner
                            ?: // Not a problem
                            return@withContext
                        fragment.mWebviewPop = null
                        // With no error, LOGGED_IN routes by forSignUp, LOGIN_NEEDS_EMAIL sends
                        // the token on for account creation, and any other result, including
                        // NOT_LOGGED_IN, shows fb_cannot_login_meaning_txt.
                        if (null == errorMessage) {
                            when (result) {
                                LOGIN_RESULT.LOGGED_IN -> if (fragment.forSignUp)
                                    listener.switchToAreaManager()
                                else
                                    listener.loggedIn()

                                LOGIN_RESULT.LOGIN_NEEDS_EMAIL -> fragment.openCreateAccountFromFacebook(
                                    fbToken
                                )

                                else -> fragment.displayErrorAlert(
                                    activity,
                                    R.string.fb_cannot_login_meaning_txt, null
                                )
                            }
                        } else {
                            // Only a message equal to NET_ERROR_UNAUTHORIZED leads to logout;
                            // every other message shows generic_fb_error.
                            when (errorMessage) {
                                NET_ERROR_UNAUTHORIZED -> fragment.logout()
                                else -> fragment.displayErrorAlert(
                                    fragment.activity,
                                    R.string.generic_fb_error,
                                    null
                                )
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                // Any failure, including a cleared reference hit with !!, is printed, and the job
                // ends without any UI change.
                e.printStackTrace()
            }

        }
    }

    /**
     * The only call shown passes the Facebook access token as url, and null would throw at the !!
     * below.
     */
    fun openCreateAccountFromFacebook(url: String?) {
        createAccountJob?.cancel()
        createAccountJob = CoroutineScope(IO).launch {
            // Runs on IO, and its string array becomes SIGNUP_DATA for the next screen.
            val userData =
                application.tHubUtils.retrieveFacebookUserData(url!!)
            withContext(Main) {
                // If clientListener is null, the fetched data is dropped and no screen is opened.
                val listener = clientListener
                if (null != listener) {
                    val args = Bundle()
                    args.putString(CUSTOMTABS_URL, WEBVIEW_USER_PROFILE_MGMT)
                    args.putInt(WEBVIEW_TITLE_RES, R.string.author_editing)
                    args.putStringArray(
                        SIGNUP_DATA,
                        userData
                    )
                    showSubFragment(
                        UserInfoWaitFragment(),
                        R.id.fragment_sequencer,
                        args,
                        true
                    )
                }

            }
        }
    }

    companion object {
        const val ARGS_SIGN_UP = "ARGS_SIGN_UP"
        private val TAG = OAuthWebFragment::class.java.simpleName
        private const val DEBUG = false
        /**
         * Prefixed with the class's canonical name, so it does not clash with other keys in a
         * Bundle the caller passes in.
         */
        private val ARGS_SERVICE_TYPE =
            OAuthWebFragment::class.java.canonicalName + ".ARGS_SERVICE_TYPE"
        /**
         * Captures everything after "access_token=" up to the next "&" or ";", or up to the end of
         * the URL.
         */
        private const val ACCESS_TOKEN_REGEXP = "access_token=([^&;]*)"

        /**
         * Used both as redirect_uri in FACEBOOK_OAUTH_URL and as the prefix check in
         * shouldOverrideUrlLoading, so the two always match.
         */
        private const val RETURN_URL = "https://www.facebook.com/connect/login_success.html"
        private const val FACEBOOK_HOST = "m.facebook.com"
        private val ACCESS_TOKEN_PATTERN = Pattern.compile(ACCESS_TOKEN_REGEXP, 0)
        private const val FACEBOOK_CLIENT_ID = "YOUR_FACEBOOK_APP_ID"
        private val FACEBOOK_OAUTH_URL =
            "https://www.facebook.com/v8.0/dialog/oauth?client_id=" +
                    FACEBOOK_CLIENT_ID +
                    "&" +
                    "redirect_uri=" +
                    Uri.encode(RETURN_URL) +
                    "&" +
                    "response_type=token" +
                    "&scope=email"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            args: Bundle?,
            forSignUp: Boolean = false
        ): OAuthWebFragment {
            // Clears all WebView cookies so the login page starts without any earlier session.
            clearCookies(LibApplication.getInstance())
            val configuredArgs = args ?: Bundle()
            configuredArgs.putInt(
                ARGS_SERVICE_TYPE,
                AUTH_TYPE.FACEBOOK.ordinal
            )
            configuredArgs.putBoolean(ARGS_SIGN_UP, forSignUp)
            val thubFragment = OAuthWebFragment().apply {
                arguments = configuredArgs
            }
            return thubFragment
        }

        /**
         * API 22 and later use removeAllCookies and flush. Older versions sync through
         * CookieSyncManager, which is the only place context is used.
         */
        fun clearCookies(context: Context?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        }
    }
}
