/*
 * Robolectric tests that drive OAuthWebFragment inside a ChurchActivity against a SignInServer on
 * the loopback address, which holds three accounts keyed by token. Each login test fakes the
 * Facebook redirect by passing a login_success URL to the WebView's client, then waits with settle
 * until the fragment is removed. Each test then checks the outcome: a toast, an alert, a
 * replacement fragment with sign-up data, or a cleared session. start() must point the app's
 * settings at the server before any login is sent, and stop() shuts the server after each test.
 * Pop-ups are made through the chrome client's onCreateWindow with a WebViewTransport message.
 */
package com.vallenor.library

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.vallenor.library.features.thub.OAuthWebFragment
import com.vallenor.library.features.thub.SIGNUP_DATA
import com.vallenor.library.features.thub.UserInfoWaitFragment
import com.vallenor.library.stubs.SignInServer
import com.vallenor.library.stubs.SignInServer.Account
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class OAuthWebFragmentTest {
    /**
     * The token picks the server's answer: "linked" gets a session, "new" needs an email, and
     * "disabled" is refused. Any other token, such as "expired", is unknown and gets 401.
     */
    private val server = SignInServer(
        mapOf(
            "linked" to Account("1", "Ann", "Lee", "ann@example.org", linked = true),
            "new" to Account("2", "Bo", "Ray", "bo@example.org", linked = false),
            "disabled" to Account("3", "Cy", "Kim", "cy@example.org", linked = true, disabled = true)
        )
    )
    private lateinit var activity: ChurchActivity

    @Before
    fun start() {
        activity = startChurchActivity()
        // This needs the activity as a Context, so it runs after the start. It writes the server's
        // URL into the app's settings before any test logs in.
        server.pointAt(activity)
    }

    @After
    fun stop() = server.close()

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.fragment_sequencer)!!

    private fun webview() = fragment().requireView().findViewById<WebView>(R.id.webview)

    private fun login(token: String) {
        // The fragment is captured first because, once the login is handled, fragment() returns
        // whatever replaced it, and settle would then never see the original leave.
        val fragment = fragment()
        val webview = webview()
        // The token travels in the URL fragment, as in Facebook's redirect, with expires_in=3600.
        val url = "https://www.facebook.com/connect/login_success.html#access_token=$token&expires_in=3600"
        // True means the fragment intercepts the redirect instead of letting the view load it.
        assertTrue(shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, url))
        settle { !fragment.isAdded }
    }

    private fun openPopUp(): WebView {
        // WebView expects the message's obj to be a WebViewTransport; the client puts the new view
        // into it, and that view is returned.
        val transport = webview().WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(webview()).webChromeClient.onCreateWindow(webview(), false, true, message))
        return transport.webView
    }

    // Robolectric's WebView refuses requestFocus(): it is given the focus that a real one takes.
    private fun focusWithHistory(webview: WebView) {
        ReflectionHelpers.callInstanceMethod<Unit>(webview, "handleFocusGainInternal",
            ClassParameter.from(Int::class.java, View.FOCUS_DOWN), ClassParameter.from(Rect::class.java, null))
        assertTrue(webview.isFocused)
        // Two entries give the view a page to go back to.
        shadowOf(webview).pushEntryToHistory("https://m.facebook.com/a")
        shadowOf(webview).pushEntryToHistory("https://m.facebook.com/b")
    }

    private fun toast(res: Int) = settle { ShadowToast.getTextOfLatestToast() == activity.getString(res) }

    private fun alert(res: Int) {
        // The wait is only for a dialog that is showing; the text check comes after, so a wrong
        // message fails instead of timing out.
        settle { latestDialog() != null }
        assertTrue(latestDialogText().contains(activity.getString(res)))
    }

    /** Records whether web content may be debugged, which Robolectric's WebView drops. */
    @Implements(WebView::class)
    class DebuggingShadow : ShadowWebView() {
        companion object {
            /**
             * Null means the method was never called, so a test can tell that apart from an
             * explicit false.
             */
            var enabled: Boolean? = null

            /**
             * Static because WebView's method is static; Robolectric matches static methods with
             * static shadow methods.
             */
            @JvmStatic @Implementation @Suppress("ACCIDENTAL_OVERRIDE")
            fun setWebContentsDebuggingEnabled(on: Boolean) {
                enabled = on
            }
        }
    }

    @Test
    @Config(shadows = [DebuggingShadow::class])
    fun loginPageLoadsWithCookiesClearedAndShowsPopUps() {
        // The cookie is set before the fragment is made, so the null read below proves that
        // creating the fragment cleared it.
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c=1")
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_sequencer, OAuthWebFragment.newInstance(null)).commitNow()
        assertNull(CookieManager.getInstance().getCookie("https://www.facebook.com"))
        // The comparison is with false, not null, so the debugging setting must actually have been
        // applied.
        assertEquals(false, DebuggingShadow.enabled)
        val webview = webview()
        assertTrue(shadowOf(webview).lastLoadedUrl.startsWith("https://www.facebook.com/v8.0/dialog/oauth?"))
        assertTrue(webview.settings.javaScriptEnabled && webview.settings.javaScriptCanOpenWindowsAutomatically)
        assertTrue(webview.settings.supportMultipleWindows())
        val popUp = openPopUp()
        // The frame holds two children before the pop-up, so the pop-up goes in at index 2 and the
        // main page is hidden.
        assertSame(popUp, (webview.parent as FrameLayout).getChildAt(2))
        assertEquals(View.GONE, webview.visibility)
    }

    @Test
    fun loggedInEndsInLoggedIn() {
        login("linked")
        toast(R.string.logged_in)
        // The session the app stored must be a key the server handed out.
        assertNotNull(server.sessions[(activity.application as LibApplication).tHubUtils.session])
    }

    @Test
    fun loggedInForSignUpSwitchesToTheAreaManager() {
        // With true as the second argument, the same linked login shows signed_up instead of
        // logged_in.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_sequencer, OAuthWebFragment.newInstance(null, true)).commitNow()
        login("linked")
        toast(R.string.signed_up)
    }

    @Test
    fun needsEmailOpensSignUpWithTheFacebookData() {
        login("new")
        // The needs-email path swaps in a new fragment, so the wait is for that fragment's view to
        // exist.
        settle { activity.supportFragmentManager.findFragmentById(R.id.fragment_sequencer)?.view != null }
        assertEquals(listOf("2", "Bo", "Ray", "bo@example.org"), fragment().requireArguments().getStringArray(SIGNUP_DATA)!!.toList())
        assertTrue(texts(fragment().requireView()).contains(activity.getString(R.string.author_editing)))
        val page = (fragment().requireView() as ViewGroup).getChildAt(1) as WebView
        // The '@' of the email is percent-encoded as %40 in the profile URL.
        assertEquals(server.url + "/user/profile?id=2&first_name=Bo&last_name=Ray&email=bo%40example.org", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun refusedShowsTheCannotLoginAlert() {
        login("disabled")
        alert(R.string.fb_cannot_login_meaning_txt)
    }

    @Test
    fun unauthorizedLogsOut() {
        val tHubUtils = (activity.application as LibApplication).tHubUtils
        // A real session is made first so that the 401 answer to the unknown "expired" token has
        // something to clear.
        tHubUtils.loginWithFacebookAsync(activity, "linked").get()
        assertNotNull(tHubUtils.session)
        login("expired")
        settle { tHubUtils.session == null }
        // A logout shows no alert, unlike the other failures.
        assertNull(latestDialog())
    }

    @Test
    fun otherErrorsShowTheGenericAlert() {
        // With the server closed, the request fails outright, which leads to the generic alert.
        server.close()
        login("linked")
        alert(R.string.generic_fb_error)
    }

    @Test
    fun backClosesOrRewindsThePopUpThenRewindsThePageThenFinishes() {
        val frame = webview().parent as FrameLayout
        openPopUp()
        // The pop-up has no history, so back closes it and shows the main page again.
        activity.onBackPressed()
        assertEquals(2, frame.childCount)
        assertEquals(View.VISIBLE, webview().visibility)
        val popUp = openPopUp()
        focusWithHistory(popUp)
        activity.onBackPressed()
        assertEquals(1, shadowOf(popUp).goBackInvocations)
        // After one goBack, the next back closes the pop-up, which the child count of two
        // confirms.
        activity.onBackPressed()
        assertEquals(2, frame.childCount)
        assertEquals(View.VISIBLE, webview().visibility)
        val webview = webview()
        focusWithHistory(webview)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webview).goBackInvocations)
        // The main page's goBack consumed that back press; only the next one finishes the
        // activity.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
